package com.ironsource.adapters.applovin.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;

/** AppLovin's rewarded callbacks, as the typed calls give them, reach the host's listener as the adapter maps them. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinRewardedListenerTest {
    /**
     * Collects what the proxied host prints, so the assertions check its calls and their order as
     * text.
     */
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        // host is a proxy, so each callback the listener makes shows up in printed.
        scripts.run("host = proxy com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener");
        scripts.run("adapter = new com.ironsource.adapters.applovin.rewarded.AppLovinRewardedAdapter");
        scripts.run("ref = new java.lang.ref.WeakReference $adapter");
        // The listener under test: host gets the mapped callbacks, and the adapter gets its
        // availability and loaded ad.
        scripts.run("l = new com.ironsource.adapters.applovin.rewarded.AppLovinRewardedListener $host $ref");
        scripts.run("ad = proxy com.applovin.sdk.AppLovinAd");
    }

    @Test
    public void aLoadedAdIsAvailableAndOnlyAFullWatchRewards() throws Exception {
        scripts.run("Call $l adReceived $ad");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadSuccess()"));
        // A received ad marks the adapter available and is kept as its loaded ad.
        assertEquals(true, scripts.run("Get $adapter rewardedAdAvailability"));
        scripts.run("loaded = Get $adapter loadedAppLovinAd");
        assertEquals(true, scripts.run("Call $loaded equals $ad"));
        scripts.run("Call $l adDisplayed $ad");
        scripts.run("Call $l videoPlaybackBegan $ad");
        scripts.run("Call $l adClicked $ad");
        // At 40 percent and not fully watched, ended is reported but no reward.
        scripts.run("Call $l videoPlaybackEnded $ad 40.0 false");
        scripts.run("m = new java.util.HashMap");
        // A verified reward alone brings no onAdRewarded, as the assertion below shows.
        scripts.run("Call $l userRewardVerified $ad $m");
        scripts.run("Call $l adHidden $ad");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdOpened()\nRewardedVideoAdListener.onAdStarted()\n"
                + "RewardedVideoAdListener.onAdClicked()\nRewardedVideoAdListener.onAdEnded()\nRewardedVideoAdListener.onAdClosed()"));
        assertFalse("a partial view", printed.text().contains("onAdRewarded"));
        // Only a full watch, 100 and true, brings onAdRewarded, right after onAdEnded.
        scripts.run("Call $l videoPlaybackEnded $ad 100.0 true");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdEnded()\nRewardedVideoAdListener.onAdRewarded()"));
    }

    @Test
    public void aFailedLoadIsNoFillOnlyForAppLovinsNoFillAndClearsAvailability() throws Exception {
        scripts.run("Call $l adReceived $ad");
        // AppLovin's 204 maps to NO_FILL and also clears the availability the earlier receive set.
        scripts.run("Call $l failedToReceiveAd 204");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 204, No fill)"));
        assertEquals(false, scripts.run("Get $adapter rewardedAdAvailability"));
        // Any other code, here -103, is an internal error with its own message.
        scripts.run("Call $l failedToReceiveAd -103");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, -103, No network)"));
    }
}
