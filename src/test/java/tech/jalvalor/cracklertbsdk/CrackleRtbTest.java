package tech.jalvalor.cracklertbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleRtbTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /** The RTB SDK started as a new process starts it, with the publisher's ids, COPPA and the CMP's consent values. */
    @Before
    public void init() throws Exception {
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        BidRequestManager.INSTANCE.getLoggingEnabled().set(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_TCString", "CPtcf").putInt("IABTCF_gdprApplies", 1)
                .putString("IABGPP_HDR_GppString", "DBABMA~gpp").putString("IABUSPrivacy_String", "1YNN").commit();
        unity.Chromium.start();
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("rtb = GetStatic tech.jalvalor.cracklertbsdk.CrackleRtbSdk INSTANCE");
        scripts.run("Call $rtb setPubId \"pub-42\"");
        scripts.run("Call $rtb setRTBKey \"true~~~false~~~false\"");
        scripts.run("Call $rtb setCoppa 1");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("Call $rtb init $act $cb");
        scripts.run("wait 500");
        scripts.run("l = proxy tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener");
    }

    /** Lets time pass until the text is printed (the page renders in Chromium), 10 s at most. */
    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 50 && !printed.text().contains(text); i++) scripts.run("wait 200");
    }

    private void bid(String placement, double price) throws Exception {
        served.file("rtb/" + placement + ".json", ("{\"price\":" + price + ",\"admFile\":\"rtb/ad.html\",\"demandPartner\":\"dsp\",\"privacyIconDisplay\":true,"
                + "\"impressionTracker\":\"" + served.base + "track/imp\",\"clickTracker\":\"" + served.base + "track/click\"}").getBytes());
        served.file("rtb/ad.html", "<a id='ad' href='https://example.com/shoes'>Shoes</a>".getBytes());
    }

    @Test
    public void initRunsTheCallbackAndTheBidRequestCarriesTheIdsAndConsent() throws Exception {
        assertEquals(1, printed.count("Runnable.run()"));
        bid("INT_1", 2.5);
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"INT_1\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        scripts.run("wait 500");
        String request = printed.text().substring(printed.text().indexOf("backend: POST /getBid/v4"));
        for (String sent : new String[] {"\"id\":\"pub-42\",\"consent\":\"CPtcf\"", "\"coppa\":1,\"gdpr\":1,\"gpp\":\"DBABMA~gpp\",\"usPrivacy\":\"1YNN\"",
                "\"tagId\":\"INT_1\",\"bidFloor\":1,", "\"app\":{\"id\":\"com.tormenex.superpowered\"", "\"omidFlag\":true"}) {
            assertTrue(sent, request.contains(sent));
        }
    }

    @Test
    public void anInterstitialLoadsFromItsBidShowsItsMarkupFiresItsTrackersAndCloses() throws Exception {
        bid("INT_1", 2.5);
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"INT_1\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("onAdLoadSucceeded(AdDataFullScreen(cpm=2.5, cur=USD, configParams=null))"));
        assertTrue((Boolean) scripts.run("Call $ad isReady"));
        scripts.run("Call $ad show $act");
        waitFor("backend: GET /track/imp");
        assertTrue(Scripts.top() instanceof ShowFullScreenStatic);
        assertTrue(printed.text().contains("onAdDisplayed()\nCrackleRtbInterstitialAdListener.onAdImpression()"));
        assertEquals(1, printed.count("backend: GET /track/imp"));
        View close = Scripts.top().findViewById(R.id.btnClose);
        assertEquals("the markup never turns its close control on", View.GONE, close.getVisibility());
        scripts.run("wait 5200");
        assertTrue("the ad stays past its render timer", Scripts.top() instanceof ShowFullScreenStatic);
        ((ShowFullScreenStatic) Scripts.top()).getWebView().evaluateJavascript("document.getElementById('ad').click()", null);
        waitFor("backend: GET /track/click");
        View privacy = Scripts.top().findViewById(R.id.btnPrivacy);
        assertEquals("the bid asks for the privacy control", View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        scripts.run("wait 200");
        assertTrue("the privacy control opens the opt-out page", printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://adprovider.example/..."));
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
        assertTrue(printed.text().contains("CrackleRtbInterstitialAdListener.onAdClicked()"));
        assertEquals(1, printed.count("backend: GET /track/click"));
        assertEquals("the page's countdown turned the close control on after the config's 5 s", View.VISIBLE, close.getVisibility());
        close.performClick();
        scripts.run("wait 500");
        assertTrue(printed.text().contains("CrackleRtbInterstitialAdListener.onAdDismissed()"));
        assertFalse(Scripts.top() instanceof ShowFullScreenStatic);
        assertFalse("a dismissed ad is used up", (Boolean) scripts.run("Call $ad isReady"));
    }

    @Test
    public void noBidAndABidUnderTheFloorFailToLoadAndAFailedShowIsLogged() throws Exception {
        bid("INT_2", 0.5);
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"INT_0\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        scripts.run("ad2 = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"INT_2\" false");
        scripts.run("Call $ad2 setListener $l");
        scripts.run("Call $ad2 load $act 1.0 3000L");
        scripts.run("wait 500");
        assertEquals(2, printed.count("onAdLoadFailed(AdError(code=204, message=No Fill), null)"));
        scripts.run("Call $ad show $act");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("onAdFailedToDisplay(Ad Expired Error)"));
        assertTrue("the error reaches the logger", printed.text().contains("backend: POST /logger/v2 [{\"bidId\":\"\",\"appId\":\"com.tormenex.superpowered\",\"errMsg\":\"Sdk Ver: 2.2.28 Ad Expired Error"));
    }

    /** A user who limits ad tracking has an all-zero advertising id; the ad id check is off, so the bid is still asked for. */
    @Test
    public void aDeviceWithAnAllZeroAdvertisingIdStillGetsItsBid() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.ads.identifier", 0).edit()
                .putString("adid", "00000000-0000-0000-0000-000000000000").commit();
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        scripts.run("Call $rtb init $act $cb");
        scripts.run("wait 500");
        bid("INT_1", 2.5);
        scripts.run("ad = new tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd \"INT_1\" false");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad load $act 1.0 3000L");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("\"ifa\":\"00000000-0000-0000-0000-000000000000\""));
        assertEquals(0, printed.count("onAdLoadFailed"));
    }
}
