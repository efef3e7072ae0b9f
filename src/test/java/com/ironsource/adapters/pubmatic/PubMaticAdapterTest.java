package com.ironsource.adapters.pubmatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pubmatic.sdk.common.OpenWrapSDK;
import java.lang.reflect.Field;
import com.unity3d.mediation.LevelPlay;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/** The PubMatic network adapter through the LevelPlay stand-in, as the game's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class PubMaticAdapterTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        // These fields are static, so values set by one test would otherwise carry into the next.
        // They are reset before the game launches.
        newProcess();
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
    }

    /** The adapter's, the SDK's and LevelPlay's state as a new process has it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void newProcess() throws Exception {
        // The names must match the private fields. A rename makes getDeclaredField throw
        // NoSuchFieldException.
        Field called = PubMaticAdapter.class.getDeclaredField("wasInitCalled"), state = PubMaticAdapter.class.getDeclaredField("initState");
        called.setAccessible(true);
        state.setAccessible(true);
        ((AtomicBoolean) called.get(null)).set(false);
        // The enum type is not visible here, so the raw Class is used to set the constant by its
        // name.
        state.set(null, Enum.valueOf((Class) state.getType(), "INIT_STATE_NONE"));
        // logLevel, coppa and config are set back to null.
        for (String name : new String[] {"logLevel", "coppa", "config"}) {
            Field field = OpenWrapSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field metaData = LevelPlay.class.getDeclaredField("metaData"), debug = LevelPlay.class.getDeclaredField("adaptersDebug");
        metaData.setAccessible(true);
        debug.setAccessible(true);
        ((Map<?, ?>) metaData.get(null)).clear();
        debug.set(null, false);
    }

    /**
     * The profile id goes in as a string. Its check is left to the adapter.
     */
    private void init(String profileId) throws Exception {
        String networks = new JSONObject().put("pubmatic", new JSONObject().put("network", "PubMatic").put("publisherId", "156276")
                .put("profileId", profileId).put("interstitial", new JSONObject().put("adUnitId", "int-1"))
                .put("rewarded", new JSONObject().put("adUnitId", "rew-1"))).toString();
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
        scripts.run("wait 500");
    }

    @Test
    public void initStartsOpenWrapWithCoppaAndDebugLogAndBidsWithItsSignal() throws Exception {
        init("abc");
        // A profile id that is not a number fails init with 1002.
        assertTrue("a profile id that is no number", printed.text().contains("NetworkInitializationListener.onInitFailed(1002, Missing params - profileId)"));
        // Meta data and debug are set before the second init, so it picks them up: coppa:1 in the
        // token and the PMSDK log.
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay setMetaData \"LevelPlay_ChildDirected\" \"True\"");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay setAdaptersDebug true");
        // A failed init does not stop a later init from succeeding in the same process.
        init("1165");
        assertTrue(printed.text().contains("levelplay: pubmatic adapter 5.11.0, SDK 4.3.0"));
        assertTrue(printed.text().contains("levelplay: pubmatic NetworkInitializationListener.onInitSuccess()"));
        // The joined log is the assert message, so a failure shows what was logged.
        String log = ShadowLog.getLogsForTag("PMSDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("initialized for publisher 156276, profiles [1165]"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"pubmatic\"");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("BiddingDataCallback.onSuccess({token={\"host\":\"UNITYLEVELPLAY\",\"adFormat\":\"INTERSTITIAL\""));
        // The profile ids go out as numbers, and "True" for ChildDirected becomes coppa 1.
        assertTrue(printed.text().contains("\"pubId\":\"156276\",\"profileIds\":[1165],\"coppa\":1}})"));
        assertTrue(printed.text().contains("backend: GET /levelplay/pubmatic/interstitial.bid?token="));
        // No bid file is served yet, so the load sees empty server data.
        assertTrue("no bid", printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 1002, serverData is empty)"));
    }

    @Test
    public void anInterstitialLoadsFromItsBidShowsIsClickedClosesAndIsDestroyed() throws Exception {
        init("1165");
        served.file("levelplay/pubmatic/interstitial.bid", "{\"price\":1.5}".getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"pubmatic\"");
        scripts.run("wait 500");
        // A bid with a price but no "adm" is no fill.
        assertTrue("a bid without creative", printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 1002, No ads available)"));
        served.file("levelplay/pubmatic/interstitial.bid", "{\"price\":1.5,\"adm\":\"Drum Hero\"}".getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"pubmatic\"");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("levelplay: pubmatic InterstitialAdListener.onAdLoadSuccess()"));
        assertEquals(true, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"pubmatic\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"pubmatic\"");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdOpened()"));
        // A shown interstitial is no longer ready.
        assertEquals(false, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"pubmatic\""));
        assertTrue(Scripts.tap("Drum Hero"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClicked()"));
        assertTrue(Scripts.tap("\u2715"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClosed()"));
        // After the reload, destroy drops the ad, so the show after it fails with 509.
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"pubmatic\"");
        scripts.run("wait 500");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay destroyInterstitial \"pubmatic\"");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"pubmatic\"");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdShowFailed(509, No ads to show)"));
    }

    @Test
    public void aRewardedAdFailsOnAnEmptyBidThenLoadsShowsAndRewards() throws Exception {
        init("1165");
        // The file exists but is zero bytes, which fails the load as empty server data.
        served.file("levelplay/pubmatic/rewarded.bid", new byte[0]);
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"pubmatic\"");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 1002, serverData is empty)"));
        served.file("levelplay/pubmatic/rewarded.bid", "{\"price\":2.0,\"adm\":\"Guitar Hero\"}".getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"pubmatic\"");
        scripts.run("wait 500");
        assertEquals(true, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isRewardedVideoReady \"pubmatic\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showRewardedVideo $act \"pubmatic\"");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdOpened()"));
        assertTrue(Scripts.tap("\u2715"));
        // On close, the reward is reported just before onAdClosed.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdRewarded()\nlevelplay: pubmatic RewardedVideoAdListener.onAdClosed()"));
        // The rewarded show must end without any show failure.
        assertFalse(printed.text().contains("onAdShowFailed"));
    }
}
