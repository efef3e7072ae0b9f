package com.ironsource.adapters.ogury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/** The Ogury network adapter's rewarded ad through the LevelPlay stand-in, and its interstitial listener, as the game drives them. */
@RunWith(RobolectricTestRunner.class)
public class OguryRewardedAdapterTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        // The asset key sits at the network level, and the rewarded ad unit sits under "rewarded".
        String networks = new JSONObject().put("ogury", new JSONObject().put("network", "Ogury").put("assetKey", "OGY-123")
                .put("rewarded", new JSONObject().put("adUnitId", "rew-unit"))).toString();
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
        // This gives init time to report before the first test asserts onInitSuccess.
        scripts.run("wait 500");
    }

    /**
     * Each call replaces rewarded.bid, so a load sees only the latest body.
     */
    private void load(String bid) throws Exception {
        served.file("levelplay/ogury/rewarded.bid", bid.getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"ogury\"");
        scripts.run("wait 500");
    }

    @Test
    public void aRewardedAdFailsOnAnEmptyBidAndOneWithoutAdThenLoadsShowsAndRewards() throws Exception {
        assertTrue(printed.text().contains("levelplay: ogury NetworkInitializationListener.onInitSuccess()"));
        // An empty bid fails as internal error 1002. The bidding token is still built and carries
        // the asset key.
        load("");
        assertTrue(printed.text().contains("BiddingDataCallback.onSuccess({token={\"assetKey\":\"OGY-123\""));
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 1002, serverData is empty)"));
        // A bid that parses but holds no ad, only a price, is no fill, code 2008.
        load("{\"price\":1}");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 2008, No fill)"));
        // The title becomes the tappable headline on the shown ad.
        load("{\"title\":\"Drum Hero\",\"reward\":{\"name\":\"coins\",\"value\":\"5\"}}");
        assertTrue(printed.text().contains("levelplay: ogury RewardedVideoAdListener.onAdLoadSuccess()"));
        assertEquals(true, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"ogury\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showRewardedVideo $act \"ogury\"");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdOpened()"));
        assertTrue(Scripts.tap("Drum Hero"));
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdClicked()"));
        assertTrue(Scripts.tap("\u2715"));
        // On close, the reward is reported just before onAdClosed.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdRewarded()\nlevelplay: ogury RewardedVideoAdListener.onAdClosed()"));
        assertEquals(false, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"ogury\""));
    }

    @Test
    public void theInterstitialListenerPassesOguryLoadAndShowErrorsAndTheAdsCallbacks() throws Exception {
        scripts.run("il = proxy com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener");
        scripts.run("l = new com.ironsource.adapters.ogury.interstitial.OguryInterstitialListener $il");
        // This drives the Ogury ad and listener directly, without going through LevelPlay. $act
        // comes from launch().
        scripts.run("ad = new com.ogury.ad.OguryInterstitialAd $act \"int-unit\" null");
        scripts.run("Call $ad setListener $l");
        // Showing before any load fails with 3001.
        scripts.run("Call $ad show");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdShowFailed(3001, The ad is not loaded)"));
        scripts.run("Call $ad load \"not a bid\"");
        // Only the message's prefix is checked, since the parse detail follows it.
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 2010, Invalid bid:"));
        scripts.run("Call $ad load \"{\\\"title\\\":\\\"Drum Hero\\\"}\"");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadSuccess()"));
        scripts.run("Call $ad show");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdOpened()"));
        assertTrue(Scripts.tap("\u2715"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClosed()"));
    }
}
