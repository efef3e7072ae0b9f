package com.ironsource.adapters.custom.crackletech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tech.jalvalor.core_sdk.CrackleConfig;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/** The Crackle custom network through the LevelPlay stand-in, as the game's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class CrackleTechCustomAdapterTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /**
     * The first %s is the ad format. The second %s holds extra JSON fields that start with a
     * comma, or is empty. For example, ",\"rewardAmount\":5" adds a reward amount after clickUrl.
     */
    private static final String AD = "{\"format\":\"%s\",\"headline\":\"Drum Hero\",\"clickUrl\":\"https://example.com/drums\"%s}";

    @Before
    public void launch() throws Exception {
        // The Crackle config is stored before the game launches, so the served units are in place
        // when init fetches them.
        CrackleConfig.newProcess();
        CrackleConfig.store(CrackleConfig.serve(served, "", CrackleConfig.unit("INT_1_1", 0), CrackleConfig.unit("RWD_1_1", 0),
                CrackleConfig.unit("ADP_1_1", 0)));
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
    }

    /** LevelPlay.init with the crackletech network's settings for one format. */
    private void init(String format, JSONObject settings) throws Exception {
        // The settings are keyed by network name, with the per-format settings under the format's
        // own key.
        String networks = new JSONObject().put("crackletech", new JSONObject().put("adapter", "CrackleTech").put(format, settings)).toString();
        // The JSON goes inside a quoted script argument, so each quote is escaped: {"a":1} becomes
        // {\"a\":1}.
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
        // This gives init time to fetch the app's ad-unit map before the asserts read the printed
        // text.
        scripts.run("wait 1000");
    }

    @Test
    public void initStartsTheCrackleSdkAndReportsSuccess() throws Exception {
        init("interstitial", new JSONObject().put("adUnitId", "/1234/INT_1_1"));
        assertTrue(printed.text().contains("backend: GET /user-module/v5/getAppIdAdUnitsMap"));
        assertTrue(printed.text().contains("levelplay: crackletech NetworkInitializationListener.onInitSuccess()"));
    }

    @Test
    public void anInterstitialFailsWithoutFillThenLoadsAtItsFloorShowsIsClickedAndCloses() throws Exception {
        // Per the assertion message below, the floor is floorPrice / 100, so 150 gives 1.5.
        init("interstitial", new JSONObject().put("adUnitId", "/1234/INT_1_1").put("floorPrice", "150"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"crackletech\"");
        scripts.run("wait 500");
        // Nothing is served for this unit yet, so the first load reports no fill.
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, -2, No Fill)"));
        // These settings have no "parameters" object, and that must not surface as a
        // JSONException.
        assertFalse("settings without parameters are no error", printed.text().contains("JSONException"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"crackletech\"");
        // Showing after a failed load fails with 509 and does not try to load again.
        assertTrue(printed.text().contains("InterstitialAdListener.onAdShowFailed(509, No ads to show)"));
        served.file("gma/1234/INT_1_C.json", String.format(AD, "interstitial", ",\"targeting\":{\"pf\":\"150\"}").getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"crackletech\"");
        scripts.run("wait 500");
        assertTrue("the floor is floorPrice / 100", printed.text().contains("levelplay: crackletech InterstitialAdListener.onAdLoadSuccess()"));
        // run returns Object, so the readiness result is cast to Boolean.
        assertTrue((Boolean) scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"crackletech\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"crackletech\"");
        // The newline in the expected text makes onAdVisible come right after onAdStarted.
        assertTrue(printed.text().contains("onAdStarted()\nlevelplay: crackletech InterstitialAdListener.onAdVisible()"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdOpened()"));
        assertTrue(Scripts.tap("Drum Hero"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClicked()"));
        // The close button is found by its ✕ label.
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 500");
        assertTrue(printed.text().contains("onAdClosed()\nlevelplay: crackletech InterstitialAdListener.onAdEnded()"));
    }

    @Test
    public void aRewardedVideoLoadsAsATestAdWithoutConsentAndRewards() throws Exception {
        // Consent is set before init. The ad request below then carries npa=1.
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay setConsent false");
        // The test parameter switches loading to Crackle's own test unit, not the configured /1234
        // unit.
        init("rewarded", new JSONObject().put("adUnitId", "/1234/RWD_1_1").put("parameters", new JSONObject().put("test", "true")));
        served.file("gma/23043175892/Crackle/Publisher_TestMode.json", String.format(AD, "rewarded", ",\"rewardAmount\":5").getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"crackletech\"");
        scripts.run("wait 500");
        // [^\n]* keeps the npa=1 match on the same request line. The double slash is part of the
        // expected path.
        assertTrue("Crackle's test unit, without personalised ads", printed.text().matches("(?s).*GET /gma//23043175892/Crackle/Publisher_TestMode.json\\?[^\\n]*npa=1.*"));
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadSuccess()"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showRewardedVideo $act \"crackletech\"");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdRewarded()"));
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 500");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdClosed()"));
    }

    @Test
    public void anAdaptiveBannerIsHandedBackShownClickedAndDestroyed() throws Exception {
        // With adaptive "anchored", the request goes to ADP_1_C.json, as asserted below.
        init("banner", new JSONObject().put("adUnitId", "/1234/ADP_1_1").put("parameters", new JSONObject().put("adaptive", "anchored")));
        served.file("gma/1234/ADP_1_C.json", String.format(AD, "banner", ",\"width\":320,\"height\":50").getBytes());
        scripts.run("size = GetStatic com.ironsource.mediationsdk.ISBannerSize BANNER");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadBanner $act \"crackletech\" $size");
        scripts.run("wait 500");
        assertTrue("the adaptive unit", printed.text().contains("backend: GET /gma//1234/ADP_1_C.json"));
        assertTrue(printed.text().contains("BannerAdListener.onAdLoadSuccess(AdManagerAdView, 320x50)"));
        assertTrue(printed.text().contains("BannerAdListener.onAdOpened()\nlevelplay: crackletech BannerAdListener.onAdScreenPresented()"));
        assertTrue(Scripts.tap("Drum Hero"));
        scripts.run("wait 200");
        assertTrue(printed.text().contains("BannerAdListener.onAdClicked()"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay destroyBanner \"crackletech\"");
        // Once the banner is destroyed, its headline can no longer be tapped.
        assertFalse(Scripts.tap("Drum Hero"));
    }
}
