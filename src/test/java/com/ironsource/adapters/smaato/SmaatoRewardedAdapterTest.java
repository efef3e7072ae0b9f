package com.ironsource.adapters.smaato;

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

/** The Smaato network adapter's rewarded ad through the LevelPlay stand-in, as the game's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class SmaatoRewardedAdapterTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        // The ad space key is spelled "adspaceID". The publisher id goes into the bidding token.
        String networks = new JSONObject().put("smaato", new JSONObject().put("network", "Smaato").put("publisherId", "1100042525")
                .put("rewarded", new JSONObject().put("adspaceID", "130563103"))).toString();
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
        scripts.run("wait 500");
    }

    /**
     * Each call replaces rewarded.bid, so a load sees only the latest body.
     */
    private void load(String bid) throws Exception {
        served.file("levelplay/smaato/rewarded.bid", bid.getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"smaato\"");
        scripts.run("wait 500");
    }

    @Test
    public void aRewardedAdWithoutAnAdIsNoFillThenLoadsShowsOnceAndRewards() throws Exception {
        assertTrue(printed.text().contains("levelplay: smaato NetworkInitializationListener.onInitSuccess()"));
        // A bid with only a price is no fill, code 1000 with NO_AD_AVAILABLE.
        load("{\"price\":1}");
        assertTrue(printed.text().contains("BiddingDataCallback.onSuccess({token={\"publisherId\":\"1100042525\""));
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 1000, NO_AD_AVAILABLE)"));
        assertEquals(false, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"smaato\""));
        load("{\"title\":\"Drum Hero\"}");
        assertTrue(printed.text().contains("levelplay: smaato RewardedVideoAdListener.onAdLoadSuccess()"));
        assertEquals(true, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"smaato\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showRewardedVideo $act \"smaato\"");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdOpened()"));
        // Once shown, the ad is no longer ready, so it cannot be shown again.
        assertEquals("shown once", false, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"smaato\""));
        assertTrue(Scripts.tap("Drum Hero"));
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdClicked()"));
        assertTrue(Scripts.tap("\u2715"));
        // On close, the reward is reported just before onAdClosed.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdRewarded()\nlevelplay: smaato RewardedVideoAdListener.onAdClosed()"));
    }

    @Test
    public void anEmptyBidOrOneThatIsNoAdFailsTheLoad() throws Exception {
        load("");
        // An empty bid fails as internal 1002, naming serverData as the missing param.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 1002, Missing params - serverData)"));
        load("not a bid");
        // A bid that is not JSON fails as internal 1000 with INVALID_REQUEST.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 1000, INVALID_REQUEST)"));
    }
}
