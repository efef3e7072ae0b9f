package com.ironsource.adapters.custom.maticoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.vallania.sdk.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/** The Maticoo custom network through the LevelPlay stand-in, as the game's scripts drive it, with its end card. */
@RunWith(RobolectricTestRunner.class)
public class MaticooCustomAdapterTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
    }

    /** LevelPlay.init with the maticoo network's settings (and app key) for one format. */
    private void init(String appKey, String format, JSONObject settings) throws Exception {
        String networks = new JSONObject().put("maticoo", new JSONObject().put("adapter", "Maticoo").put("app_key", appKey)
                .put(format, settings)).toString();
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay init $act \"app123\" \"" + networks.replace("\"", "\\\"") + "\"");
    }

    /**
     * This serves a placement's ad JSON. "more" adds fields that start with a comma, or is empty.
     * The trackers point at served.base, so their hits show up as backend lines.
     */
    private void serve(String placementId, String more) throws Exception {
        served.file("maticoo/ads/" + placementId + ".json", ("{\"title\":\"Drum Hero\",\"description\":\"Play the drums.\","
                + "\"cta_text\":\"Get it\",\"icon_url\":\"" + served.base + "icon.png\",\"click_url\":\"https://example.com/drums\","
                + "\"trackers\":{\"trackEndCardImpression\":[\"" + served.base + "track/endcard\"],\"trackClick\":[\""
                + served.base + "track/click\"]}" + more + "}").getBytes());
    }

    /** The lines were printed in this order (the SDK's reports, printed from the backend's thread, may come between). */
    private void inOrder(String... lines) {
        // Each search starts at the index where the previous line was found, so the lines must
        // appear in the given order. A line that is not found gives -1 and fails its assert.
        int at = 0;
        for (String line : lines) {
            at = printed.text().indexOf("levelplay: maticoo " + line, at);
            assertTrue(line, at >= 0);
        }
    }

    @Test
    public void initNeedsAnAppKeyAndStartsTheSdk() throws Exception {
        // A null app key fails init with 20103. The init after it, with a key, still succeeds in
        // the same process.
        init(null, "interstitial", new JSONObject());
        assertTrue(printed.text().contains("levelplay: maticoo NetworkInitializationListener.onInitFailed(20103, app key is empty)"));
        init("key-1", "interstitial", new JSONObject());
        // (?s) lets .* cross line breaks in the printed text.
        assertTrue(printed.text().matches("(?s).*backend: POST /maticoo/init \\{\"app_key\":\"key-1\".*"));
        assertTrue(printed.text().contains("levelplay: maticoo NetworkInitializationListener.onInitSuccess()"));
    }

    @Test
    public void anInterstitialFailsWithoutFillThenLoadsShowsItsEndCardIsClickedAndClosesAfterTheCountdown() throws Exception {
        // is_muted is given padded and upper-case. The request below carries it trimmed and
        // lower-cased as is_muted=true.
        init("key-1", "interstitial", new JSONObject().put("placement_id", "int-1").put("is_muted", " TRUE "));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"maticoo\"");
        // No file is served for int-1 yet, so this load ends in no fill, code 20105.
        assertTrue(printed.text().contains("InterstitialAdListener.onAdLoadFailed(ADAPTER_ERROR_TYPE_NO_FILL, 20105, No fill)"));
        serve("int-1", ",\"countdown\":2");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadInterstitial $act \"maticoo\"");
        assertTrue("the mute setting, trimmed", printed.text().contains("backend: GET /maticoo/ads/int-1.json?is_muted=true&source=ironsource"));
        assertTrue(printed.text().contains("levelplay: maticoo InterstitialAdListener.onAdLoadSuccess()"));
        assertTrue((Boolean) scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"maticoo\""));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showInterstitial $act \"maticoo\"");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdOpened()"));
        assertTrue(printed.text().contains("backend: GET /track/endcard"));
        assertTrue(printed.text().contains("backend: GET /icon.png"));
        Activity card = Scripts.top();
        assertEquals("Play the drums.", ((TextView) card.findViewById(R.id.description)).getText().toString());
        // The served countdown of 2 has not run out yet, so the ✕ cannot be tapped. The 2000 ms
        // wait below outlasts it.
        assertFalse("closes only after the countdown", Scripts.tap("\u2715"));
        assertTrue(Scripts.tap("Get it"));
        scripts.run("wait 300");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClicked()"));
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/"));
        assertTrue(printed.text().contains("backend: GET /track/click"));
        // org.json writes "/" as "\/". The Java string \\\\/ becomes the regex \\/, which matches
        // that literal \/.
        assertTrue(printed.text().matches("(?s).*POST /maticoo/track \\{[^\\n]*\"click_url\":\"https:\\\\/\\\\/example.com\\\\/drums\".*"));
        scripts.run("wait 2000");
        assertTrue(Scripts.tap("\u2715"));
        scripts.run("wait 300");
        assertTrue(printed.text().contains("InterstitialAdListener.onAdClosed()"));
        // A closed interstitial is no longer ready.
        assertFalse((Boolean) scripts.run("CallStatic com.unity3d.mediation.LevelPlay isInterstitialReady \"maticoo\""));
    }

    @Test
    public void aRewardedVideoRewardsAtItsLandscapeEndCardWhichTheBackKeyClosesOnlyAfterTheCountdown() throws Exception {
        init("key-1", "rewarded", new JSONObject().put("placement_id", "rv-1"));
        // With "ort":2 the card is the landscape one, as asserted below. The countdown of 1
        // decides when the back key can close it.
        serve("rv-1", ",\"countdown\":1,\"ort\":2,\"reward\":{\"name\":\"coins\",\"amount\":5}");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadRewardedVideo $act \"maticoo\"");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdLoadSuccess()"));
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay showRewardedVideo $act \"maticoo\"");
        // The SDK's reports may print in between these lines, so only their order is checked.
        inOrder("RewardedVideoAdListener.onAdOpened()", "RewardedVideoAdListener.onAdStarted()", "RewardedVideoAdListener.onAdEnded()",
                "RewardedVideoAdListener.onAdRewarded()");
        Activity card = Scripts.top();
        assertEquals("the landscape card", LinearLayout.VERTICAL, ((LinearLayout) card.findViewById(R.id.ctaView)).getOrientation());
        // A back press before the countdown ends does not close the card.
        card.onBackPressed();
        scripts.run("wait 300");
        assertFalse(printed.text().contains("RewardedVideoAdListener.onAdClosed()"));
        // Together with the earlier 300 ms, this outlasts the one-unit countdown, so the next back
        // press closes.
        scripts.run("wait 1000");
        card.onBackPressed();
        scripts.run("wait 300");
        assertTrue(printed.text().contains("RewardedVideoAdListener.onAdClosed()"));
    }

    @Test
    public void aClosableBannerIsHandedBackShownClickedAndClosed() throws Exception {
        // can_close_ad "true" gives the banner a ✕ that closes it.
        init("key-1", "banner", new JSONObject().put("placement_id", "ban-1").put("can_close_ad", "true"));
        serve("ban-1", "");
        scripts.run("size = GetStatic com.ironsource.mediationsdk.ISBannerSize BANNER");
        scripts.run("CallStatic com.unity3d.mediation.LevelPlay loadBanner $act \"maticoo\" $size");
        assertTrue(printed.text().contains("levelplay: maticoo BannerAdListener.onAdLoadSuccess(FrameLayout, 320x50)"));
        assertTrue(printed.text().contains("levelplay: maticoo BannerAdListener.onAdOpened()"));
        assertTrue(Scripts.tap("Drum Hero"));
        inOrder("BannerAdListener.onAdClicked()", "BannerAdListener.onAdLeftApplication()");
        assertTrue(Scripts.tap("\u2715"));
        // After the ✕ closes the banner, its title can no longer be tapped.
        assertFalse(Scripts.tap("Drum Hero"));
    }
}
