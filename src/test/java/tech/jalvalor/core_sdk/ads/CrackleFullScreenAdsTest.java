package tech.jalvalor.core_sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tech.jalvalor.core_sdk.CrackleConfig;
import tech.jalvalor.core_sdk.R;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleFullScreenAdsTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /** The SDK started on a config of one unit of each full-screen format (the interstitial with its native add-on). */
    @Before
    public void initialize() throws Exception {
        CrackleConfig.newProcess();
        CrackleConfig.store(CrackleConfig.serve(served, "", CrackleConfig.unit("INT_1_1", 0).put("bq", "true"),
                CrackleConfig.unit("RWD_1_1", 0), CrackleConfig.unit("RWI_1_1", 0), CrackleConfig.unit("APO_1_1", 0)));
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1000");
    }

    @Test
    public void anInterstitialLoadsShowsAndLoadsTheNextAfterItIsDismissed() throws Exception {
        served.file("gma/1234/INT_1_C.json", "{\"format\":\"interstitial\",\"valueMicros\":2000}".getBytes());
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleInterstitialAd $act \"/1234/INT_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdListener");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad showAd $act");
        // showAd with nothing loaded reports code -3 instead of showing.
        assertTrue("showing before loading", printed.text().contains("onAdFailedToShow(AdsError(code=-3, message=Ad Not Exist))"));
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdLoaded(0.0)"));
        scripts.run("Call $ad showAd $act");
        scripts.run("wait 500");
        // The newline between the two lines checks that the impression comes right after the
        // display.
        assertTrue(printed.text().contains("onAdDisplayed()\nCrackleNewAdListener.onAdImpression()"));
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDismissed()"));
        // One fetch is for the ad that was shown and one for the ad that follows it.
        assertEquals("the next ad is loaded once this one is gone", 2, printed.count("GET /gma//1234/INT_1_C.json"));
    }

    @Test
    public void aRewardedAdGivesItsRewardWhenShown() throws Exception {
        served.file("gma/1234/RWD_1_C.json", "{\"format\":\"rewarded\",\"rewardType\":\"coins\",\"rewardAmount\":5}".getBytes());
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleRewardedAd $act \"/1234/RWD_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleAdListener");
        scripts.run("r = proxy tech.jalvalor.core_sdk.listener.CrackleUserRewardListener");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad setRewardedListener $r");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("CrackleAdListener.onAdLoaded(0.0)"));
        scripts.run("Call $ad showAd $act");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("CrackleAdListener.onAdDisplayed()"));
        // The reward's amount and type are the served rewardAmount and rewardType.
        assertTrue(printed.text().contains("onUserRewarded(CrackleReward(amount=5, type=coins))"));
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 500");
        assertTrue(printed.text().contains("CrackleAdListener.onAdDismissed()"));
    }

    @Test
    public void aRewardedInterstitialAndAnAppOpenAdLoadAndShow() throws Exception {
        served.file("gma/1234/RWI_1_C.json", "{\"format\":\"rewardedInterstitial\",\"rewardType\":\"gems\",\"rewardAmount\":2}".getBytes());
        served.file("gma/1234/APO_1_C.json", "{\"format\":\"appOpen\"}".getBytes());
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleAdListener");
        scripts.run("r = proxy tech.jalvalor.core_sdk.listener.CrackleUserRewardListener");
        scripts.run("ri = new tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd $act \"/1234/RWI_1_1\"");
        scripts.run("Call $ri setListener $l");
        scripts.run("Call $ri setRewardedListener $r");
        scripts.run("Call $ri loadAd");
        scripts.run("wait 1000");
        scripts.run("Call $ri showAd $act");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("onUserRewarded(CrackleReward(amount=2, type=gems))"));
        // Closed before the app-open ad is shown, so each count below has one line from each ad.
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("ao = new tech.jalvalor.core_sdk.ads.CrackleAppOpenAd $act \"/1234/APO_1_1\"");
        scripts.run("Call $ao setListener $l");
        scripts.run("Call $ao loadAd");
        scripts.run("wait 1000");
        scripts.run("Call $ao showAd $act");
        scripts.run("wait 500");
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 500");
        assertEquals(2, printed.count("CrackleAdListener.onAdLoaded(0.0)"));
        assertEquals(2, printed.count("CrackleAdListener.onAdDisplayed()"));
        assertEquals(2, printed.count("CrackleAdListener.onAdDismissed()"));
    }

    @Test
    public void aUnitWithoutFillOrUnderAFloorAboveItsPriceFailsToLoad() throws Exception {
        // Only the interstitial's creative is served. RWD_1_C.json is not, so the rewarded unit
        // below gets no fill.
        served.file("gma/1234/INT_1_C.json", "{\"format\":\"interstitial\",\"targeting\":{\"pf\":\"100\"}}".getBytes());
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleAdListener");
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleRewardedAd $act \"/1234/RWD_1_1\"");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1000");
        assertEquals("no fill", 1, printed.count("onAdFailedToLoad(AdsError(code=-2, message=No Fill))"));
        scripts.run("ad2 = new tech.jalvalor.core_sdk.ads.CrackleInterstitialAd $act \"/1234/INT_1_1\"");
        scripts.run("Call $ad2 setListener $l");
        // A floor of 5.0 goes out as pf=500, in hundredths. The creative's own pf is 100, below
        // that floor.
        scripts.run("Call $ad2 sfp 5.0");
        scripts.run("Call $ad2 loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("pf=500"));
        assertEquals("the floor is above the one price the ad is served at", 2, printed.count("onAdFailedToLoad(AdsError(code=-2, message=No Fill))"));
        // A unit that failed to load is not ready.
        assertFalse((Boolean) scripts.run("Call $ad2 isReady"));
    }

    @Test
    public void theBidCallsRaiseTheFloorAndReportWinAndLoss() throws Exception {
        served.file("gma/1234/INT_1_C.json", "{\"format\":\"interstitial\"}".getBytes());
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleInterstitialAd $act \"/1234/INT_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleAdListener");
        scripts.run("Call $ad setListener $l");
        // A bid of 1.5 goes out one cent up as the floor 1.51, written pf=151.
        scripts.run("Call $ad sendBidPrice 1.5");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1000");
        assertTrue("the bid is sent one cent up as the floor", printed.text().contains("pf=151"));
        scripts.run("Call $ad sendWinNotice");
        // The win notice reports that 1.51, and the loss notice reports the 2.0 passed here. Both
        // appear in the printed requests under their errorType.
        scripts.run("Call $ad sendLossNotice 2.0");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("price=1.51&ssp=\",\"code\":\"\""));
        assertTrue(printed.text().contains("\"errorType\":\"BID_WIN_NOTICE\""));
        assertTrue(printed.text().contains("price=2.0&ssp=\",\"code\":\"\""));
        assertTrue(printed.text().contains("\"errorType\":\"BID_LOSS_NOTICE\""));
        scripts.run("Call $ad showAd $act");
        // After the loss notice, showAd displays nothing.
        assertEquals("a loss releases the instance", 0, printed.count("onAdDisplayed"));
    }

    @Test
    public void aFullScreenNativeAdShowsInCrackleFullScreenActivity() throws Exception {
        // Only the native add-on's file is served for this unit, so the interstitial shows that
        // native ad full screen.
        served.file("gma/1234/INT_1_CF.json", ("{\"format\":\"native\",\"headline\":\"Play Drums\",\"body\":\"A rhythm game\","
                + "\"callToAction\":\"Install\",\"clickUrl\":\"https://example.com/drums\"}").getBytes());
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleInterstitialAd $act \"/1234/INT_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdListener");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1000");
        scripts.run("Call $ad showAd $act");
        scripts.run("wait 500");
        assertTrue(Scripts.top() instanceof CrackleFullScreenActivity);
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDisplayed()"));
        assertEquals("Play Drums", ((TextView) Scripts.top().findViewById(R.id.headline_txt)).getText().toString());
        assertTrue(Scripts.tap("Install"));
        scripts.run("wait 200");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
    }
}
