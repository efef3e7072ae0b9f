package sg.bigo.ads.webview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Chromium;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class VpaidRequestInterceptorTest {
    /**
     * vpaid.js and vpaid_iframe.html are never served; the client must supply them, as the last
     * assertion checks. The iframe's onload wraps the creative's ad, its slot and the page's
     * video.
     */
    private static final String PAGE = "<!DOCTYPE html><body><script src='vpaid.js'></script><video id='video'></video>"
            + "<iframe id='ad' src='vpaid_iframe.html' style='border:0' onload=\"vpaidWrapper = new VPAIDWrapper(this.contentWindow.getVPAIDAd(), this,"
            + " this.contentDocument.getElementById('slot'), document.getElementById('video'))\"></iframe></body>";
    /**
     * A minimal VPAID ad: initAd fires AdLoaded, and startAd fires AdStarted, AdImpression and
     * AdVideoStart in that order, each to the handler that subscribe stored. An event fired before
     * its subscription throws.
     */
    private static final String CREATIVE = "function getVPAIDAd() { var events = {}; function fire(name) { events[name].fn.call(events[name].ctx); }"
            + " function none() {} return { handshakeVersion: none, resizeAd: none, stopAd: none, pauseAd: none, expandAd: none, collapseAd: none,"
            + " initAd: function() { fire('AdLoaded'); }, startAd: function() { fire('AdStarted'); fire('AdImpression'); fire('AdVideoStart'); },"
            + " subscribe: function(fn, name, ctx) { events[name] = {fn: fn, ctx: ctx}; }, unsubscribe: none }; }";

    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /** Whether the text was printed, letting the page's work come for up to 5 s. */
    private boolean told(String text) throws Exception {
        // 25 rounds of 200 ms.
        for (int i = 0; i < 25 && !printed.text().contains(text); i++) scripts.run("wait 200");
        return printed.text().contains(text);
    }

    @Test
    public void aVpaidPageGetsItsScriptsLocallyAndItsCallsReachNativeCodeInTheirOrder() throws Exception {
        served.file("ad.html", PAGE.getBytes());
        File creative = served.file("creative.js", CREATIVE.getBytes());
        Chromium.start();
        Scripts.launch();
        scripts.run("calls = proxy android.webkit.ValueCallback");
        scripts.run("client = new sg.bigo.ads.webview.VpaidWebViewClient \"" + creative.getPath() + "\" $calls");
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("web = new android.webkit.WebView $act");
        scripts.run("Call $web setWebViewClient $client");
        scripts.run("Call $web loadUrl \"" + served.base + "ad.html\"");
        // the SDK's native side starts the ad once the page has its wrapper
        for (int i = 0; i < 25 && !printed.text().contains("vpaid://onAdLoaded"); i++) {
            // The wrapper exists only once the iframe has loaded, so the call is retried;
            // window.started keeps initAd to one run.
            scripts.run("Call $web evaluateJavascript \"window.vpaidWrapper && !window.started && (started = true) && vpaidWrapper.initAd(320, 480, 'normal', -1, {})\" null");
        }
        assertTrue(told("onReceiveValue(vpaid://onAdLoaded)"));
        scripts.run("Call $web evaluateJavascript \"vpaidWrapper.startAd()\" null");
        assertTrue(told("onReceiveValue(vpaid://onAdVideoStart)"));
        // The three calls must arrive as consecutive lines in this order.
        assertTrue(printed.text().contains("onReceiveValue(vpaid://onStartAd)\nValueCallback.onReceiveValue(vpaid://onAdImpression)\n"
                + "ValueCallback.onReceiveValue(vpaid://onAdVideoStart)"));
        // initAd's 320 by 480 sizes the ad's frame.
        scripts.run("Call $web evaluateJavascript \"document.getElementById('ad').offsetWidth + 'x' + document.getElementById('ad').offsetHeight\" $calls");
        assertTrue(told("onReceiveValue(\"320x480\")"));
        assertFalse(printed.text().contains("GET /vpaid"));
    }
}
