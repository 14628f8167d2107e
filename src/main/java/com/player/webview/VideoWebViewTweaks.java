/*
 * Injects page scripts into an Android WebView to change touch and menu behaviour on video pages:
 * cancelling pull-down scroll at the top, hiding player and context menus, and blocking
 * long-press, context-menu, selection and drag actions on video elements. Each of the three static
 * methods builds one self-invoking JavaScript string and passes it to evaluateJavascript with no
 * result callback. The Java side keeps no state, so the methods can be called in any order. All
 * their effects live in the currently loaded document, so they are lost on navigation and must be
 * applied again after each page load. Every script wraps its setup in try/catch and only logs
 * failures to the page console.
 */
package com.player.webview;

import android.webkit.WebView;

/**
 * 视频WebView体验优化 - 禁用下拉刷新和播放器菜单
 */
public class VideoWebViewTweaks {
    
    /**
     * Runs once per call with no guard, so each call adds another pair of touch listeners for the
     * page's lifetime. Both listeners are registered with passive set to false because the browser
     * ignores preventDefault in a passive touch listener. Only the touchmove default is cancelled,
     * and only while window.scrollY is 0, so taps still produce clicks. Any failure is caught
     * inside the script and only logged to the page console.
     */
    public static void disablePullToRefresh(WebView webView) {
        // 禁用下拉刷新和页面滚动
        String javascript = "javascript:(function() {" +
            "    try {" +
            "        console.log('禁用下拉刷新功能...');" +
            "        " +
            "        /* 禁用触摸滚动和下拉刷新 */" +
            "        document.body.style.overscrollBehavior = 'none';" +
            "        document.body.style.touchAction = 'manipulation';" +
            "        document.documentElement.style.overscrollBehavior = 'none';" +
            "        document.documentElement.style.touchAction = 'manipulation';" +
            "        " +
            "        /* 阻止默认的触摸事件 */" +
            "        var preventPullToRefresh = function(e) {" +
            "            try {" +
            "                if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) {" +
            "                    e.preventDefault();" +
            "                }" +
            "            } catch(err) {" +
            "                console.log('preventPullToRefresh error:', err);" +
            "            }" +
            "        };" +
            "        " +
            "        try {" +
            "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false });" +
            "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false });" +
            "        } catch(err) {" +
            "            console.log('addEventListener error:', err);" +
            "        }" +
            "        " +
            "        /* 禁用页面滚动（全屏视频模式） */" +
            "        document.body.style.overflow = 'hidden';" +
            "        document.documentElement.style.overflow = 'hidden';" +
            "        " +
            "        console.log('下拉刷新功能已禁用');" +
            "    } catch(e) {" +
            "        console.error('禁用下拉刷新失败: ', e);" +
            "    }" +
            "})()";
        
        // The javascript: prefix is not treated as a URL scheme here, because evaluateJavascript
        // runs the text as script. It parses as a statement label in front of the function call,
        // so the function still runs. Passing null as the callback discards the script's result.
        // The call must be made on the WebView's UI thread.
        webView.evaluateJavascript(javascript, null);
    }
    
    /**
     * Adds a style element whose !important display:none rules hide menus by the class names of
     * several player libraries and by substring matches on the class attribute. It then starts a
     * 100 ms interval that also sets inline hiding styles on matching elements, which covers menus
     * created after the style was added. The substring selectors test the whole class attribute
     * text, so an element with class "contextual menubar" matches
     * [class*="context"][class*="menu"]. Nothing prevents repeat calls, so each call appends
     * another style element and starts another interval that runs until the page unloads.
     */
    public static void hideVideoPlayerMenus(WebView webView) {
        // 隐藏视频播放器菜单
        String javascript = "javascript:(function() {" +
            "    try {" +
            "        console.log('隐藏视频播放器菜单...');" +
            "        " +
            "        /* 添加CSS样式隐藏各种播放器菜单 */" +
            "        var style = document.createElement('style');" +
            "        style.innerHTML = '" +
            "            /* 隐藏DPlayer菜单 */" +
            "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
            "            /* 隐藏Video.js菜单 */" +
            "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
            "            /* 隐藏Plyr菜单 */" +
            "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
            "            /* 隐藏通用上下文菜单 */" +
            "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
            "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
            "            [class*=\"right-click\"] { display: none !important; }" +
            "            /* 隐藏播放器设置菜单 */" +
            "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
            "            /* 禁用用户选择 */" +
            "            video, .dplayer, .video-js, [class*=\"player\"] {" +
            "                -webkit-user-select: none !important;" +
            "                -moz-user-select: none !important;" +
            "                -ms-user-select: none !important;" +
            "                user-select: none !important;" +
            "                -webkit-touch-callout: none !important;" +
            "            }" +
            "        ';" +
            "        document.head.appendChild(style);" +
            "        " +
            "        /* 定期检查并隐藏菜单 */" +
            "        setInterval(function() {" +
            "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
            "            menus.forEach(function(menu) {" +
            "                menu.style.display = 'none';" +
            "                menu.style.visibility = 'hidden';" +
            "                menu.style.opacity = '0';" +
            "                menu.style.pointerEvents = 'none';" +
            "            });" +
            "        }, 100);" +
            "        " +
            "        console.log('视频播放器菜单隐藏完成');" +
            "    } catch(e) {" +
            "        console.error('隐藏视频播放器菜单失败: ', e);" +
            "    }" +
            "})()";
        
        // The CSS is joined from Java literals with no newline between them, so it stays a
        // single-line, single-quoted JavaScript string. A single quote added to the CSS would end
        // that string early, which is why the selectors use escaped double quotes. The outer
        // try/catch covers only the synchronous setup, not the interval callback that runs later.
        webView.evaluateJavascript(javascript, null);
    }
    
    /**
     * Removes the inline-playback attributes and turns on native controls only for video elements
     * that exist when the script runs, and gives each of them handlers that cancel contextmenu,
     * selectstart and dragstart. A capture-phase contextmenu listener on the document then cancels
     * the context menu for every element on the page, not only videos. A capture-phase touchstart
     * listener records the start time for targets inside a video or a player-class element, and
     * registers a one-shot touchend listener. For example, a release 700 ms after touchstart gives
     * 700 > 500, so that touchend is cancelled; a release at 200 ms passes through.
     */
    public static void optimizeFullscreenExperience(WebView webView) {
        // 优化全屏体验
        String javascript = "javascript:(function() {" +
            "    try {" +
            "        console.log('优化全屏体验...');" +
            "        " +
            "        /* 确保视频可以进入全屏 */" +
            "        var videos = document.querySelectorAll('video');" +
            "        videos.forEach(function(video) {" +
            "            video.removeAttribute('webkit-playsinline');" +
            "            video.removeAttribute('playsinline');" +
            "            video.controls = true;" +
            "            " +
            "            /* 禁用视频右键菜单和长按菜单 */" +
            "            video.oncontextmenu = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "            " +
            "            /* 禁用选择文本 */" +
            "            video.onselectstart = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "            " +
            "            /* 禁用拖拽 */" +
            "            video.ondragstart = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "        });" +
            "        " +
            "        /* 全局禁用上下文菜单（针对视频区域） */" +
            "        document.addEventListener('contextmenu', function(e) {" +
            "            /* 禁用所有上下文菜单 */" +
            "            e.preventDefault();" +
            "            e.stopPropagation();" +
            "            return false;" +
            "        }, true);" +
            "        " +
            "        /* 禁用触摸事件（防止长按菜单） */" +
            "        document.addEventListener('touchstart', function(e) {" +
            "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
            "                 e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
            "                 e.target.closest('[class*=\"player\"]')) {" +
            "                /* 允许单击，但阻止长按 */" +
            "                var touchStartTime = Date.now();" +
            "                var touchHandler = function(te) {" +
            "                    var touchDuration = Date.now() - touchStartTime;" +
            "                    if (touchDuration > 500) { /* 长按超过500ms */" +
            "                        te.preventDefault();" +
            "                        te.stopPropagation();" +
            "                        return false;" +
            "                    }" +
            "                };" +
            "                document.addEventListener('touchend', touchHandler, { once: true });" +
            "            }" +
            "        }, true);" +
            "        " +
            "        /* 监听新添加的视频元素 */" +
            "        var observer = new MutationObserver(function(mutations) {" +
            "            mutations.forEach(function(mutation) {" +
            "                if (mutation.type === 'childList') {" +
            "                    mutation.addedNodes.forEach(function(node) {" +
            "                        if (node.nodeType === 1) {" +
            "                            if (node.tagName === 'VIDEO') {" +
            "                                /* 为新视频元素禁用上下文菜单 */" +
            "                                node.oncontextmenu = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                                node.onselectstart = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                                node.ondragstart = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                            } else if (node.querySelector && node.querySelector('video')) {" +
            "                                /* 为包含视频的新元素处理 */" +
            "                                var newVideos = node.querySelectorAll('video');" +
            "                                newVideos.forEach(function(video) {" +
            "                                    video.oncontextmenu = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                    video.onselectstart = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                    video.ondragstart = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                });" +
            "                            }" +
            "                        }" +
            "                    });" +
            "                }" +
            "            });" +
            "        });" +
            "        " +
            "        observer.observe(document.body, {" +
            "            childList: true," +
            "            subtree: true" +
            "        });" +
            "        " +
            "        console.log('全屏体验优化完成');" +
            "    } catch(e) {" +
            "        console.error('全屏体验优化失败: ', e);" +
            "    }" +
            "})()";
        
        // The MutationObserver watches the whole body subtree. For each added element that is a
        // video or contains one, it sets only the three cancelling handlers; it does not remove
        // playsinline or set controls on those later videos. If document.body is null, observe
        // throws and the catch logs the error, but the listeners already added stay in place. Each
        // call adds another set of document listeners and another observer.
        webView.evaluateJavascript(javascript, null);
    }
}
