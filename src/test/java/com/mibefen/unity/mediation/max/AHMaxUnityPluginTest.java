package com.mibefen.unity.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/**
 * Drives AHMaxUnityPlugin through Scripts commands against served ad and config files. Outcomes
 * are read from the "MibeFen" log tag and from proxy calls recorded in printed text.
 */
@RunWith(RobolectricTestRunner.class)
public class AHMaxUnityPluginTest {
    /**
     * Every plain ad unit is served this payload. Its revenue of 0.002 is logged ×1000 (0.9 shows
     * as 900.0), which gives 2.0, well under the high-CPM limit of 500. So these ads are the ones
     * that get closed.
     */
    private static final String AD = "{\"network\":\"AppLovin\",\"revenue\":0.002,\"title\":\"Puzzle Quest\"}";

    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void start() throws Exception {
        // Units are looked up as max/<unit>.json, so each unit a test loads or shows needs its own
        // file here.
        for (String unit : new String[] {"ban", "mrec", "int", "rew", "int3", "int4"}) served.file("max/" + unit + ".json", AD.getBytes());
        served.file("max/rich.json", "{\"network\":\"Mintegral\",\"revenue\":0.9,\"title\":\"Big Win\",\"rewardAmount\":5}".getBytes());
        // The tl entry with t 2 gives the "(2 s)" limit for interstitials (tli) and rewarded ads
        // (tlr). hc 500 is the logged highCpmLimit=500.0. numberOfUserClicks 2 is the "(2 clicks)"
        // threshold.
        served.file("mibefen/config.json", ("{\"ff\":{\"clickThresholdInterstitial\":{\"enabled\":true}},\"sdk\":{"
                + "\"tli\":{\"e\":true,\"tl\":[{\"t\":2,\"n\":[]}],\"hc\":500},\"tlr\":{\"e\":true,\"tl\":[{\"t\":2,\"n\":[]}],\"hc\":500},"
                + "\"clickThresholdInterstitial\":{\"clicksGroups\":[{\"numberOfUserClicks\":2,\"minDisplayTime\":1}]}}}").getBytes());
        // All files are registered before the SDK is initialized below, so the config is already
        // served when initialize runs.
        Scripts.launch();
        scripts.run("an = proxy com.mibefen.sdk.engine.mediators.AHAnalyzeListener");
        // The listener is a recording proxy, so analysis callbacks such as onAdAnalyzed appear in
        // printed text.
        scripts.run("CallStatic com.mibefen.unity.mediation.AHUnityMediators initialize true $an");
        scripts.run("p = new com.mibefen.unity.mediation.max.AHMaxUnityPlugin");
        scripts.run("m = CallStatic com.applovin.mediation.unity.MaxUnityAdManager getInstance");
    }

    /**
     * Messages are joined with newlines in log order, so one contains() can check an ordered run
     * of several messages.
     */
    private static String logged() {
        return ShadowLog.getLogsForTag("MibeFen").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void watchedBannersAndMRecsAreRegisteredAtTheirPositionOnce() throws Exception {
        scripts.run("Call $p watchBanner \"ban\" \"TopCenter\"");
        // A second watch of the same unit only logs 2026 and does not register it again.
        scripts.run("Call $p watchBanner \"ban\" \"TopCenter\"");
        scripts.run("Call $p watchMRec \"mrec\" 10.9f 20.0f");
        assertTrue(logged().contains("[2025] MibeFen is watching MAX Banner: ban\n[2026] Banner is Already Under Watch or Was Created Before: ban\n"
                + "[2025] MibeFen is watching MAX Banner: mrec"));
        scripts.run("Call $m createBanner \"ban\" \"bottom_center\"");
        scripts.run("Call $m createMRec \"mrec\" \"centered\"");
        // The watched position TopCenter wins over the bottom_center given to createBanner.
        assertTrue(printed.text().contains("ban at top_center offset 0,0"));
        // The float offsets 10.9f and 20.0f land as 10,20, so fractions are cut off, not rounded.
        assertTrue(printed.text().contains("mrec at top_left offset 10,20"));
        assertTrue(printed.text().contains("MaxUnityAdManager.onAdLoaded(MaxAd(MREC, mrec, AppLovin, 0.002 exact))"));

        AHMaxUnityHelper.MaxAdManager names = AHMaxUnityHelper.getInstance().getAdManager();
        // Pointing the offset field name at another field makes this watch fail with 2024. The
        // name is restored before the next step.
        names.bannerOffsetName = "mOffsets";
        scripts.run("Call $p watchBanner \"other\" \"TopLeft\"");
        names.bannerOffsetName = "mAdViewOffsets";
        // With no current activity, the MRec watch fails with 2027 instead.
        UnityPlayer.currentActivity = null;
        scripts.run("Call $p watchMRec \"other\" \"TopLeft\"");
        assertTrue(logged().endsWith("[2024] Couldn't Watch MAX Banner: other\n[2027] Couldn't Watch MAX Banner: other"));
    }

    @Test
    public void watchedFullScreenAdsAreRegisteredOnce() throws Exception {
        scripts.run("Call $p watchInterstitial \"int\"");
        scripts.run("Call $p watchInterstitial \"int\"");
        scripts.run("Call $p watchRewarded \"rew\"");
        scripts.run("Call $p watchRewarded \"rew\"");
        assertEquals("[2006] MibeFen is watching MAX Interstitial: int\n[2007] Interstitial is Already Under Watch or Was Created Before: int\n"
                + "[2011] MibeFen is watching MAX Rewarded Ad: rew\n[2012] Rewarded Ad is Already Under Watch or Was Created Before: rew", logged());
    }

    @Test
    public void anUnwatchedAdOutlivesItsTimeLimit() throws Exception {
        scripts.run("Call $p watchInterstitial \"int3\"");
        scripts.run("format = GetStatic com.mibefen.sdk.engine.adformat.AdFormat INTERSTITIAL");
        scripts.run("Call $p unwatch $format \"int3\"");
        assertTrue(logged().endsWith("[2018] MibeFen is stop watching MAX Interstitial Ad: int3"));
        scripts.run("Call $m loadInterstitial \"int3\"");
        scripts.run("Call $m showInterstitial \"int3\"");
        scripts.run("wait 2500");
        assertTrue(Scripts.tap("Puzzle Quest"));
        assertTrue(printed.text().contains("MaxUnityAdManager.onAdClicked(MaxAd(INTER, int3, AppLovin, 0.002 exact))"));
    }

    @Test
    public void watchedFullScreenAdsAreClosedByTheirTimeLimitAndClicksUnlessHighCpm() throws Exception {
        scripts.run("Call $p watchInterstitial \"int4\"");
        scripts.run("Call $p watchRewarded \"rich\"");
        scripts.run("Call $m loadInterstitial \"int4\"");
        assertTrue(printed.text().contains("AHAnalyzeListener.onAdAnalyzed(ANALYZE_WILL_PERFORM_ON_DISPLAY, AdIncidentInfo(adFormat=INTERSTITIAL"));
        scripts.run("Call $m showInterstitial \"int4\"");
        scripts.run("wait 2500");
        assertTrue(printed.text().contains("MaxUnityAdManager.onAdHidden(MaxAd(INTER, int4, AppLovin, 0.002 exact))"));
        assertTrue(logged().contains("closing the INTERSTITIAL ad of APPLOVIN: ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION (2 s)"));

        scripts.run("Call $m loadRewardedAd \"rich\"");
        scripts.run("Call $m showRewardedAd \"rich\"");
        scripts.run("wait 2500");
        assertTrue(logged().contains("high-CPM REWARDED ad of MINTEGRAL kept past its time limit: HighCpmIncidentInfo(timeout=2, revenue=900.0, highCpmLimit=500.0"));
        assertTrue(Scripts.tap("✕"));
        assertTrue(printed.text().contains("MaxUnityAdManager.onUserRewarded(MaxAd(REWARDED, rich, Mintegral, 0.9 exact), MaxReward(5 ))"));

        scripts.run("Call $m loadInterstitial \"int4\"");
        scripts.run("Call $m showInterstitial \"int4\"");
        assertTrue(Scripts.tap("Puzzle Quest"));
        assertTrue(Scripts.tap("Puzzle Quest"));
        scripts.run("wait 1200");
        assertTrue(logged().contains("closing the INTERSTITIAL ad of APPLOVIN: ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD (2 clicks)"));
        assertEquals("com.tormenex.superpowered.MusicPlay", Scripts.top().getClass().getName());
    }
}
