package tech.jalvalor.cracklertbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleRtbBannerTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void init() throws Exception {
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        BidRequestManager.INSTANCE.getLoggingEnabled().set(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        unity.Chromium.start();
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("rtb = GetStatic tech.jalvalor.cracklertbsdk.CrackleRtbSdk INSTANCE");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("Call $rtb init $act $cb");
        scripts.run("wait 500");
        served.file("video.wav", CrackleRtbVideoTest.wav(4));
        served.file("rtb/vast.xml", vast().getBytes());
    }

    /** An inline VAST ad of a 4 s video with its trackers (progress at half of it) and an end card. */
    private String vast() {
        String track = served.base + "track/";
        return "<VAST version='4.0'><Ad><InLine><AdSystem>DSP</AdSystem><AdTitle>Shoes</AdTitle><Impression>" + track + "vimp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents><Tracking event='start'>" + track + "start</Tracking>"
                + "<Tracking event='midpoint'>" + track + "mid</Tracking><Tracking event='complete'>" + track + "complete</Tracking>"
                + "<Tracking event='pause'>" + track + "pause</Tracking><Tracking event='resume'>" + track + "resume</Tracking>"
                + "<Tracking event='progress' offset='50%'>" + track + "half</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery='progressive' type='video/mp4' width='300' height='250'>" + served.base + "video.wav</MediaFile></MediaFiles>"
                + "</Linear></Creative><Creative><CompanionAds><Companion width='300' height='250'><StaticResource creativeType='image/png'>"
                + served.base + "card.png</StaticResource><CompanionClickThrough>https://example.com/card</CompanionClickThrough><CompanionClickTracking>"
                + track + "cardclick</CompanionClickTracking><TrackingEvents><Tracking event='creativeView'>" + track + "cardview</Tracking>"
                + "</TrackingEvents></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 75 && !printed.text().contains(text); i++) scripts.run("wait 200");
    }

    private ViewGroup loadBanner(String name) throws Exception {
        ViewGroup banner = (ViewGroup) scripts.run(name + " = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView $act false");
        scripts.run("Call $" + name + " setAdUnit \"BAN_1\"");
        scripts.run("Call $" + name + " setAdSizes $sizes");
        scripts.run("Call $" + name + " setFloorPrice 1.0");
        scripts.run("Call $" + name + " setListener $l");
        scripts.run("Call $act setContentView $" + name);
        scripts.run("Call $" + name + " loadAndShowAd 3000L");
        return banner;
    }

    @Test
    public void anHtmlBannerBidShowsWithItsTrackersAndPrivacyIconAndTheAnswersExtraVastBidServesTheNextBannerAsAnMrecVideo() throws Exception {
        String track = served.base + "track/";
        served.file("rtb/BAN_1.json", ("[{\"price\":2.0,\"admFile\":\"rtb/banner.html\",\"creativeWidth\":320,\"creativeHeight\":50,\"demandPartner\":\"dsp\","
                + "\"privacyIconDisplay\":true,\"impressionTracker\":\"" + track + "imp\",\"clickTracker\":\"" + track + "click\",\"viewabilityUrl\":\"" + track + "view\"},"
                + "{\"price\":1.5,\"admFile\":\"rtb/vast.xml\",\"creativeType\":\"VAST\",\"creativeWidth\":300,\"creativeHeight\":250,"
                + "\"renderingParams\":{\"mute\":{\"mute\":\"true\"}},\"impressionTracker\":\"" + track + "bidimp\"}]").getBytes());
        served.file("rtb/banner.html", ("<script src='mraid.js'></script><a id='ad' href='https://example.com/shoes'>Shoes</a>"
                + "<script>mraid.addEventListener('ready', function () { new Image().src = '" + track + "ready'; });</script>").getBytes());
        scripts.run("l = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener");
        scripts.run("size = GetStatic tech.jalvalor.cracklertbsdk.AdSize$BANNER INSTANCE");
        scripts.run("sizes = CallStatic java.util.Arrays asList $size");
        ViewGroup banner = loadBanner("v");
        waitFor("backend: GET /track/view");
        assertTrue(printed.text().contains("\"banner\":{\"width\":320,\"height\":50,\"format\":[{\"width\":320,\"height\":50}]},\"tagId\":\"BAN_1\",\"bidFloor\":1,"));
        assertTrue(printed.text().contains("onAdLoadSucceeded(AdData(cpm=2.0, width=320, height=50, expiry=10800, dpName=dsp, configParams=null))"));
        assertTrue(printed.text().contains("CrackleRtbBannerViewListener.onAdDisplayed()\nCrackleRtbBannerViewListener.onAdImpression()"));
        assertEquals(1, printed.count("backend: GET /track/imp"));
        waitFor("backend: GET /track/ready");
        assertEquals("the markup's mraid.js is the app's asset, which gets MRAID's ready event", 1, printed.count("backend: GET /track/ready"));
        ((WebView) banner.getChildAt(0)).evaluateJavascript("document.getElementById('ad').click()", null);
        waitFor("backend: GET /track/click");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
        assertTrue(printed.text().contains("CrackleRtbBannerViewListener.onAdClicked()"));
        View privacy = banner.getChildAt(1);
        privacy.performClick();
        scripts.run("wait 200");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://adsdk.example/..."));
        scripts.run("Call $v destroy");

        int requests = printed.count("backend: POST /getBid/v4");
        loadBanner("v2");
        waitFor("backend: GET /track/cardview");
        assertEquals("the kept bid serves it", requests, printed.count("backend: POST /getBid/v4"));
        assertTrue(printed.text().contains("onAdLoadSucceeded(AdData(cpm=1.5, width=300, height=250, expiry=10800, dpName=, configParams=null))"));
        // played in the MREC video (which shows its end card at the latest 5 s after its page loads), with its trackers and the bid's
        for (String tracker : new String[] {"vimp", "bidimp", "cardview"}) {
            assertEquals(tracker, 1, printed.count("backend: GET /track/" + tracker));
        }
        assertEquals(2, printed.count("CrackleRtbBannerViewListener.onAdImpression()"));
    }

    /** A second load on a view that shows an HTML banner shows the new one in place of the old one. */
    @Test
    public void aSecondLoadOfAShownHtmlBannerTakesThePlaceOfTheFirst() throws Exception {
        served.file("rtb/BAN_1.json", "{\"price\":2.0,\"admFile\":\"rtb/banner.html\",\"creativeWidth\":320,\"creativeHeight\":50}".getBytes());
        served.file("rtb/banner.html", "<a href='https://example.com/shoes'>Shoes</a>".getBytes());
        scripts.run("l = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener");
        scripts.run("size = GetStatic tech.jalvalor.cracklertbsdk.AdSize$BANNER INSTANCE");
        scripts.run("sizes = CallStatic java.util.Arrays asList $size");
        ViewGroup banner = loadBanner("v");
        waitFor("onAdImpression()");
        scripts.run("Call $v loadAndShowAd 3000L");
        for (int i = 0; i < 50 && printed.count("onAdImpression()") < 2; i++) scripts.run("wait 200");
        assertEquals(2, printed.count("onAdImpression()"));
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void anMrecVideoPlaysOnceShownPausesAndResumesWithItsViewShowsItsEndCardAndTakesItsClick() throws Exception {
        scripts.run("m = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener");
        ViewGroup mrec = (ViewGroup) scripts.run("mrec = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo $act");
        scripts.run("Call $mrec setListener $m");
        scripts.run("Call $mrec load \"" + vast().replace("\"", "\\\"") + "\" 300 250 \"{\\\"mute\\\":{\\\"mute\\\":\\\"false\\\"}}\"");
        waitFor("CrackleRtbMrecListener.onAdLoadSucceeded()");
        scripts.run("wait 500");
        assertEquals("not played before it shows", 0, printed.count("backend: GET /video.wav"));
        scripts.run("Call $act setContentView $mrec");
        waitFor("backend: GET /track/start");
        assertTrue(printed.text().contains("CrackleRtbMrecListener.onAdDisplayed()"));
        assertTrue(printed.text().contains("CrackleRtbMrecListener.onAdImpression()"));
        assertEquals("its config asks for sound, which may start without a gesture", "", scripts.run("Get $mrec muteState"));
        scripts.run("Call $mrec setVisibility 8");
        scripts.run("Call $mrec setVisibility 0");
        waitFor("backend: GET /track/resume");
        assertEquals(1, printed.count("backend: GET /track/pause"));
        waitFor("backend: GET /track/cardview");
        for (String tracker : new String[] {"vimp", "half", "mid", "complete"}) {
            assertEquals(tracker, 1, printed.count("backend: GET /track/" + tracker));
        }
        assertTrue(printed.text().contains("CrackleRtbMrecListener.onAdFourthQuartileGenerated()"));
        ((WebView) mrec.getChildAt(0)).evaluateJavascript("document.getElementById('card').click()", null);
        waitFor("backend: GET /track/cardclick");
        assertTrue(printed.text().contains("CrackleRtbMrecListener.onAdClicked()"));
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW cat=[android.intent.category.BROWSABLE] dat=https://example.com/..."));
        scripts.run("Call $mrec destroy");
    }
}
