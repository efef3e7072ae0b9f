package com.ironsource.adapters.chartboost;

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

/** The Chartboost network adapter's interstitial through the LevelPlay stand-in, as the game's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostInterstitialAdapterTest {
    /**
     * A file served here is what a load gets as its bid. Without one, the load asks Chartboost's
     * server for the location's ad.
     */
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        // The interstitial's adLocation, Default, names the path the load requests when there is
        // no bid.
        String networks = new JSONObject().put("chartboost", new JSONObject().put("network", "Chartboost").put("appID", "cb-app")
                .put("appSignature", "cb-signature").put("interstitial", new JSONObject().put("adLocation", "Default"))).toString();
        // The JSON travels inside a quoted script argument, so its quotes are escaped.
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
        // Lets initialization finish; the first test checks that its success was printed.
        scripts.run("wait 500");
    }

    @Test
    public void withoutAnAdTheLoadIsNoFillThenABidIsCachedShownClickedAndDismissed() throws Exception {
        assertTrue(printed.text().contains("levelplay: chartboost NetworkInitializationListener.onInitSuccess()"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"chartboost\"");
        scripts.run("wait 500");
        // The bidding token carries the configured appId.
        assertTrue(printed.text().contains("BiddingDataCallback.onSuccess({token={\"appId\":\"cb-app\""));
        assertTrue("no bid: the location's ad from Chartboost's server", printed.text().contains("backend: GET /chartboost/Default.json?mediation=ironSource"));
        // No bid and no ad at the location is a no-fill, with code 6.
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 6, CacheError: NO_AD_FOUND - No ad found at Default)"));
        // With a bid served, the next load succeeds, and its adId becomes the creative id.
        served.file("levelplay/chartboost/interstitial.bid", "{\"adId\":\"cb-42\",\"title\":\"Drum Hero\"}".getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"chartboost\"");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("levelplay: chartboost InterstitialAdListener.onAdLoadSuccess({creativeId=cb-42})"));
        assertEquals(true, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"chartboost\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"chartboost\"");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdOpened()"));
        // Tapping the ad's title counts as a click.
        assertTrue(Scripts.tap("Drum Hero"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClicked()"));
        // The ✕ closes the ad. Afterwards it is no longer ready, so a shown ad is not offered
        // again.
        assertTrue(Scripts.tap("\u2715"));
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClosed()"));
        assertEquals(false, scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"chartboost\""));
    }

    @Test
    public void aBidThatIsNoAdIsAnInternalError() throws Exception {
        // A bid that is not valid JSON is an internal error with code 0, not a no-fill.
        served.file("levelplay/chartboost/interstitial.bid", "not json".getBytes());
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"chartboost\"");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_INTERNAL, 0, CacheError: INTERNAL - Invalid bid:"));
    }
}
