package com.pelrivia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/**
 * Drives PelriviaWebView, PelriviaTabs and UserDataProvider. Native callbacks are recorded as
 * "native <Class>[<handle>].<call>" in printed text.
 */
@RunWith(RobolectricTestRunner.class)
public class PelriviaTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();
    private String base;

    @Before
    public void start() throws Exception {
        base = served.base;
        // With margin 0, the 200×100 link covers the top-left corner. Touches at (50,50) and the
        // capture pixel at (10,10) both land on it, and its #0088ff colour is what the capture
        // checks.
        page("page.html", "<body style='margin:0'><a href='next.html' style='display:block;width:200px;height:100px;background:#0088ff'>Next</a>"
                + "<p id='p'>Hello page</p><script>window.onload = function() { messenger.postMessage('hi ' + location.pathname); };</script></body>");
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("surface = new com.pelrivia.android.VulkanWebSurface 320 240");
    }

    private void page(String name, String html) throws Exception {
        served.file(name, html.getBytes());
    }

    /** Whether the native side was told the call, letting the page's work come for up to 5 s. */
    private boolean told(String call) throws Exception {
        // The loop stops at the first match; the check after it also counts the last 200 ms wait.
        for (int i = 0; i < 25 && !printed.text().contains("native PelriviaWebView[42]." + call); i++) scripts.run("wait 200");
        return printed.text().contains("native PelriviaWebView[42]." + call);
    }

    @Test
    public void aLoadedPageAnswersScriptsAndPostsMessages() throws Exception {
        // 42L is the handle echoed as [42] in every callback name.
        scripts.run("web = new com.pelrivia.android.PelriviaWebView $act $surface 320 240 1 42L");
        scripts.run("Call $web AddScriptMessageHandler \"messenger\"");
        scripts.run("Call $web LoadUrl \"" + base + "page.html\"");
        assertTrue(told("OnHtmlLoaded()"));
        assertTrue(told("OnJavaScriptMessage(hi /page.html)"));
        scripts.run("Call $web EvaluateJavascript \"document.getElementById('p').textContent\"");
        assertTrue(told("OnEvaluateJavascriptResult(\"Hello page\")"));
    }

    @Test
    public void aTouchOnALinkIsAClickThatLeavesThePage() throws Exception {
        scripts.run("web = new com.pelrivia.android.PelriviaWebView $act $surface 320 240 1 42L");
        scripts.run("Call $web LoadUrl \"" + base + "page.html\"");
        scripts.run("Call $web Touch 50 50");
        assertTrue(told("OnClicked(" + base + "next.html)"));
        // The base URL resolves the relative href, so the click reports base + "other.html".
        scripts.run("Call $web LoadData \"<a href='other.html' style='display:block;height:80px'>x</a>\" \"" + base + "\"");
        scripts.run("Call $web Touch 20 40");
        assertTrue(told("OnClicked(" + base + "other.html)"));
        // Neither link was fetched from the backend, so a touch on a link is reported as OnClicked
        // instead of loading the target.
        assertFalse(printed.text().contains("backend: GET /next.html") || printed.text().contains("backend: GET /other.html"));
    }

    @Test
    public void aMissingPageIsAnHttpError() throws Exception {
        scripts.run("web = new com.pelrivia.android.PelriviaWebView $act $surface 320 240 1 42L");
        scripts.run("Call $web LoadUrl \"" + base + "missing.html\"");
        // The error text carries the status code, the reason and the URL on a second line.
        assertTrue(told("OnReceivedError(404, Not Found\nUrl: " + base + "missing.html)"));
    }

    @Test
    public void trackersReportThePageLibrariesAndCpu() throws Exception {
        // Library sizes 1.4 + 2.6 are reported as 4. A blocked time of 120.7 is reported as 120,
        // and the third CPU field stays empty.
        page("tracked.html", "<script>resourceMonitor.onResourceEvent(JSON.stringify({pelriviaEnv: 'prod', jsLibraries: [{size: 1.4}, {size: 2.6}]}));"
                + "cpuMonitor.onResourceEvent(JSON.stringify({type: 'cpuMetrics', slowFrames: 3, totalBlockedMs: 120.7}));</script>");
        scripts.run("web = new com.pelrivia.android.PelriviaWebView $act $surface 320 240 13 42L");
        scripts.run("Call $web LoadUrl \"" + base + "tracked.html\"");
        assertTrue(told("OnHtmlLoadedTracked(4, prod)"));
        assertTrue(told("OnCPUUsageTracked(3, 120, )"));
    }

    @Test
    public void theCaptureTheWindowAndTheSizeFollowTheCalls() throws Exception {
        PelriviaWebView web = (PelriviaWebView) scripts.run("web = new com.pelrivia.android.PelriviaWebView $act $surface 320 240 1 42L");
        scripts.run("Call $web LoadUrl \"" + base + "page.html\"");
        Bitmap capture = (Bitmap) scripts.run("Call $web CaptureTexture");
        // The opaque link colour at (10,10) shows that the page was drawn into the capture.
        assertEquals(0xFF0088FF, capture.getPixel(10, 10));
        scripts.run("Call $web Resize 400 300");
        // innerWidth and innerHeight follow Resize, giving 400x300.
        scripts.run("Call $web EvaluateJavascript \"innerWidth + 'x' + innerHeight\"");
        assertTrue(told("OnEvaluateJavascriptResult(\"400x300\")"));
        scripts.run("Call $web SetVisible true");
        // SetVisible attaches the WebView to a parent and detaches it again; Destroy drops the
        // view entirely.
        assertNotNull(web.GetWebView().getParent());
        scripts.run("Call $web SetVisible false");
        assertNull(web.GetWebView().getParent());
        scripts.run("Call $web Destroy");
        assertNull(web.GetWebView());
    }

    @Test
    public void tabsWithoutABrowserServiceStillOpenTheUrl() throws Exception {
        scripts.run("tabs = new com.pelrivia.android.PelriviaTabs $act 7L");
        // Without a custom tabs service, construction already reports an error, yet Open still
        // sends a VIEW intent.
        assertTrue(printed.text().contains("native PelriviaTabs[7].OnReceivedError(CustomTabsService is not supported)"));
        assertEquals(false, scripts.run("Call $tabs IsTabsSupported"));
        scripts.run("Call $tabs Open \"https://example.com/deal\"");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/"));
        scripts.run("Call $tabs Open \"not a url\"");
        // A string that is not a URL is reported through OnReceivedError rather than opened.
        assertTrue(printed.text().contains("native PelriviaTabs[7].OnReceivedError(PelriviaTabs. Url is not valid)"));
    }

    @Test
    public void consentValuesComeFromTheDefaultPreferencesWithTheirFallbacks() throws Exception {
        UserDataProvider user = (UserDataProvider) scripts.run("user = new com.pelrivia.android.UserDataProvider $act");
        // With nothing stored, the defaults are "", an empty SID array and 0.
        assertEquals("", user.GetConsentString());
        assertArrayEquals(new int[0], user.GetGPPSid());
        assertEquals(0, user.GetGDRPApplyFlag());
        scripts.run("prefs = CallStatic android.preference.PreferenceManager getDefaultSharedPreferences $act");
        scripts.run("edit = Call $prefs edit");
        scripts.run("Call $edit putString \"IABTCF_TCString\" \"tcf\"");
        scripts.run("Call $edit putString \"IABGPP_HDR_GppString\" \"gpp\"");
        // "2, 7,x" reads as {2, 7}: spaces are trimmed and the non-number is dropped.
        scripts.run("Call $edit putString \"IABGPP_GppSID\" \"2, 7,x\"");
        scripts.run("Call $edit putString \"IABUSPrivacy_String\" \"1YNN\"");
        scripts.run("Call $edit putInt \"IABTCF_gdprApplies\" 1");
        scripts.run("Call $edit commit");
        assertEquals("tcf", scripts.run("Call $user GetConsentString"));
        assertEquals("gpp", scripts.run("Call $user GetGPPConsentString"));
        assertArrayEquals(new int[] {2, 7}, (int[]) scripts.run("Call $user GetGPPSid"));
        // The same key stored as an int is also read, as a one-element array.
        scripts.run("Call $edit putInt \"IABGPP_GppSID\" 8");
        scripts.run("Call $edit commit");
        assertArrayEquals(new int[] {8}, (int[]) scripts.run("Call $user GetGPPSid"));
        assertEquals("1YNN", scripts.run("Call $user GetUSPrivacyString"));
        assertEquals(1, scripts.run("Call $user GetGDRPApplyFlag"));
        // Once present, the GPP TCF string and its gdprApplies value take precedence over the
        // IABTCF keys.
        scripts.run("Call $edit putString \"IABGPP_2_TCString\" \"gpp-tcf\"");
        scripts.run("Call $edit putInt \"IABGPP_TCFEU2_gdprApplies\" 0");
        scripts.run("Call $edit commit");
        assertEquals("gpp-tcf", scripts.run("Call $user GetConsentString"));
        assertEquals(0, scripts.run("Call $user GetGDRPApplyFlag"));
    }
}
