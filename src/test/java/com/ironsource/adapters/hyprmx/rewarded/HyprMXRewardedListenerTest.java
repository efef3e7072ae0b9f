package com.ironsource.adapters.hyprmx.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;

/** HyprMX's rewarded show callbacks, as the typed calls give them, reach the host's listener as the adapter maps them. */
@RunWith(RobolectricTestRunner.class)
public class HyprMXRewardedListenerTest {
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Test
    public void theImpressionOpensTheRewardAndCloseArePassedAndADisplayErrorFailsTheShow() throws Exception {
        Scripts.launch();
        scripts.run("host = proxy com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener");
        scripts.run("l = new com.ironsource.adapters.hyprmx.rewarded.HyprMXRewardedListener $host");
        scripts.run("p = proxy com.hyprmx.android.sdk.placement.Placement");
        // This snapshot shows that onAdStarted prints nothing.
        String before = printed.text();
        scripts.run("Call $l onAdStarted $p");
        assertEquals("started is only logged", before, printed.text());
        scripts.run("Call $l onAdImpression $p");
        scripts.run("Call $l onAdRewarded $p \"coins\" 5");
        scripts.run("Call $l onAdClosed $p false");
        // The impression is passed on as onAdOpened. The newlines fix the order as opened,
        // rewarded, closed.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdOpened()\nRewardedVideoAdListener.onAdRewarded()\nRewardedVideoAdListener.onAdClosed()"));
        scripts.run("error = GetStatic com.hyprmx.android.sdk.core.HyprMXErrors DISPLAY_ERROR");
        scripts.run("Call $l onAdDisplayError $p $error");
        // A display error fails the show with code 1, and the message names both the callback and
        // the error.
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdShowFailed(1, onAdDisplayError DISPLAY_ERROR)"));
    }
}
