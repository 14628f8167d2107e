/*
 * Checks that the script each VideoWebViewTweaks method hands to a WebView does what it should
 * once it runs in a page. Each test creates a Robolectric WebView and passes it to the method
 * under test. The test then takes the last script evaluated on it through the shadow and runs that
 * script in an HtmlUnit page served by a mock connection. Further JavaScript then probes the page,
 * and its results are compared with the expected strings or booleans.
 */
package com.player.webview;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import java.util.function.Consumer;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VideoWebViewTweaksTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets a fresh browser, which
     * closeBrowser closes afterwards.
     */
    private final WebClient client = new WebClient();

    @After
    public void closeBrowser() {
        client.close();
    }

    /** Loads a page with the given body, makes the library call on a real WebView and runs the script it was handed. */
    private HtmlPage loadAndRun(String body, Consumer<WebView> call) throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        call.accept(webView);
        MockWebConnection connection = new MockWebConnection();
        connection.setDefaultResponse("<html><head></head><body>" + body + "</body></html>");
        client.setWebConnection(connection);
        HtmlPage page = client.getPage("http://localhost/");
        // Only the most recent evaluated string is replayed, and only after the page has loaded,
        // so the script runs against the finished body.
        page.executeJavaScript(Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        return page;
    }

    /** Dispatches a cancelable touch event with the given touches on the body; true when it was not cancelled. */
    private static Object dispatchTouch(HtmlPage page, String type, String touches) {
        // dispatchEvent returns false when a listener called preventDefault on the cancelable
        // event. A plain Event has no touches, so the property is defined here: "[{}]" gives one
        // touch and "[]" gives none.
        return page.executeJavaScript("var e = new Event('" + type + "', {bubbles: true, cancelable: true});"
            + "Object.defineProperty(e, 'touches', {value: " + touches + "});"
            + "document.body.dispatchEvent(e)").getJavaScriptResult();
    }

    // 1. disablePullToRefresh

    @Test
    public void disablePullToRefreshHidesOverflowAndCancelsTouchMoveAtTop() throws Exception {
        HtmlPage page = loadAndRun("<p>page</p>", VideoWebViewTweaks::disablePullToRefresh);
        assertEquals("hidden,hidden", page.executeJavaScript(
            "[document.body.style.overflow, document.documentElement.style.overflow].join()").getJavaScriptResult());
        // False means the script cancelled a one-finger touchmove on a page that has not been
        // scrolled.
        assertEquals(false, dispatchTouch(page, "touchmove", "[{}]"));
    }

    @Test
    public void disablePullToRefreshLeavesTapsAndTouchWithoutTouchesAlone() throws Exception {
        HtmlPage page = loadAndRun("<p>page</p>", VideoWebViewTweaks::disablePullToRefresh);
        // A touchstart is not cancelled, so taps still reach the page.
        assertEquals(true, dispatchTouch(page, "touchstart", "[{}]"));
        // A touchmove with an empty touches list passes through, so the cancellation depends on at
        // least one touch being present.
        assertEquals(true, dispatchTouch(page, "touchmove", "[]"));
    }

    // 2. hideVideoPlayerMenus

    @Test
    public void hideVideoPlayerMenusHidesMenusButNotThePlayer() throws Exception {
        HtmlPage page = loadAndRun(
            "<div id='menu' class='dplayer-menu'></div><div id='setting' class='setting-menu'></div>"
            + "<div id='video' class='dplayer-video'></div>", VideoWebViewTweaks::hideVideoPlayerMenus);
        // The computed display shows which classes are matched: both menu classes resolve to none,
        // while the player's video div keeps the default block.
        assertEquals("none,none,block", page.executeJavaScript(
            "['menu', 'setting', 'video'].map(function(id) {"
            + "  return getComputedStyle(document.getElementById(id)).display; }).join()").getJavaScriptResult());
    }

    @Test
    public void hideVideoPlayerMenusHidesMenusAddedLater() throws Exception {
        HtmlPage page = loadAndRun("<p>page</p>", VideoWebViewTweaks::hideVideoPlayerMenus);
        // Right after insertion the new menu is still shown, so hiding it depends on work that
        // happens later rather than immediately.
        assertEquals("block", page.executeJavaScript(
            "var late = document.createElement('div'); late.className = 'video-menu';"
            + "document.body.appendChild(late); getComputedStyle(late).display").getJavaScriptResult());
        // This waits up to 300 ms for pending background jobs, giving that later work the chance
        // to hide the new element.
        client.waitForBackgroundJavaScript(300);
        assertEquals("none", page.executeJavaScript("getComputedStyle(late).display").getJavaScriptResult());
    }

    // 3. optimizeFullscreenExperience

    @Test
    public void optimizeFullscreenExperienceGivesControlsAndCancelsContextMenus() throws Exception {
        HtmlPage page = loadAndRun("<video id='v'></video><p id='text'>text</p>",
            VideoWebViewTweaks::optimizeFullscreenExperience);
        assertEquals(true, page.executeJavaScript("document.getElementById('v').controls").getJavaScriptResult());
        assertEquals(false, page.executeJavaScript(
            "document.getElementById('text').dispatchEvent("
            + "new Event('contextmenu', {bubbles: true, cancelable: true}))").getJavaScriptResult());
    }

    @Test
    public void optimizeFullscreenExperienceCancelsLongHoldButNotTapOnPlayer() throws Exception {
        // A div with the player class wraps the span, so touches on the span bubble up to the
        // player.
        HtmlPage page = loadAndRun("<div class='player'><span id='s'>play</span></div>",
            VideoWebViewTweaks::optimizeFullscreenExperience);
        // Date.now is replaced to fix each hold time. The tap lasts from 1000 to 1200, which is
        // 200 ms and is not cancelled. The hold lasts from 1200 to 1900, which is 700 ms and is
        // cancelled. So the cut-off lies between 200 and 700 ms.
        assertEquals("true,false", page.executeJavaScript(
            "var now = 1000; Date.now = function() { return now; };"
            + "function touch(type) { return document.getElementById('s').dispatchEvent("
            + "  new Event(type, {bubbles: true, cancelable: true})); }"
            + "touch('touchstart'); now += 200; var tap = touch('touchend');"
            + "touch('touchstart'); now += 700; var hold = touch('touchend');"
            + "[tap, hold].join()").getJavaScriptResult());
    }

    @Test
    public void optimizeFullscreenExperienceBlocksDragOnVideosAddedLater() throws Exception {
        // HtmlUnit's MutationObserver reports no childList records, so the page keeps the callback
        // and hands it the record that a browser delivers when a video is added.
        HtmlPage page = loadAndRun("<script>var observed;"
            + "MutationObserver = function(callback) { this.observe = function() { observed = callback; }; };"
            + "</script>", VideoWebViewTweaks::optimizeFullscreenExperience);
        // False means the added video got a listener that cancels dragstart, and that listener was
        // attached only once the childList record naming it was handled.
        assertEquals(false, page.executeJavaScript(
            "var late = document.createElement('video'); document.body.appendChild(late);"
            + "observed([{type: 'childList', addedNodes: [late]}]);"
            + "late.dispatchEvent(new Event('dragstart', {bubbles: true, cancelable: true}))").getJavaScriptResult());
    }
}
