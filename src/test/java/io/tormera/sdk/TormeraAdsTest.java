package io.tormera.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;
import io.tormera.sdk.internal.storage.room.TormeraDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class TormeraAdsTest {
    /**
     * Quoted because it is spliced into a script line; 16 characters with no white space, the form
     * initialize accepts.
     */
    private static final String KEY = "\"0123456789abcdef\"";

    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void start() throws Exception {
        // The provider is static; it is cleared so each test builds a new one with its own
        // database instead of the last test's.
        java.lang.reflect.Field provider = ComponentRegistry.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(null, null);
        TormeraAds.Companion.cleanup();
        // Compose's main-thread dispatchers outlive the test that first drew, but Robolectric drops their posted work
        // and gives each test a new Choreographer: they are made anew, or pointed at it with nothing pending.
        Class<?> ui = androidx.compose.ui.platform.AndroidUiDispatcher.class;
        java.lang.reflect.Field field = ui.getDeclaredField("currentThread");
        field.setAccessible(true);
        ((ThreadLocal<?>) field.get(null)).remove();
        Object main = androidx.compose.ui.platform.AndroidUiDispatcher.Companion.getMain().get(kotlin.coroutines.ContinuationInterceptor.Key);
        for (String name : new String[] {"scheduledTrampolineDispatch", "scheduledFrameDispatch", "choreographer"}) {
            field = ui.getDeclaredField(name);
            field.setAccessible(true);
            field.set(main, name.equals("choreographer") ? android.view.Choreographer.getInstance() : false);
        }
        // The default manifest has one ad without media. Tests that need other ads serve a new
        // manifest before initializing.
        served.file("tormera/manifest.json", ("{\"meta\":{\"ttl\":600},\"credentials\":{\"token\":{\"window_minutes\":30,\"max_events\":2}},"
                + "\"ads\":[{\"id\":\"ad-1\",\"target_app_meta\":{\"store_id\":\"com.other.puzzle\"}}]}").getBytes());
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("ads = GetStatic io.tormera.sdk.TormeraAds Companion");
        scripts.run("init = proxy io.tormera.sdk.InitializationListener");
    }

    @After
    public void detachBanner() throws Exception {
        // A banner's refresh loop runs until its view is detached, and the activity outlives the test.
        if (!printed.text().contains("AdViewListener.onShowImpression(")) return;
        scripts.run("parent = Call $view getParent");
        scripts.run("Call $parent removeView $view");
    }

    private void initialize() throws Exception {
        scripts.run("Call $ads initialize $act " + KEY + " $init");
        // The wait lets the manifest fetch and the first sends finish before assertions read the
        // printed log.
        scripts.run("wait 2000");
    }

    /** A manifest whose one ad plays the served file; skippable after 1 s. */
    private void videoAd(String file, byte[] content) throws Exception {
        served.file(file, content);
        // A skip_delay of 1 gives the 1 s skip; the uri's path names the served file.
        served.file("tormera/manifest.json", ("{\"meta\":{\"ttl\":600},\"ads\":[{\"id\":\"" + file + "\",\"content_type\":\"video/mp4\","
                + "\"uri\":{\"high\":\"https://cdn.example/" + file + "\"},\"config\":{\"cpi\":1.0,\"config\":{\"skip_delay\":1}},"
                + "\"target_app_meta\":{\"store_id\":\"com.other.puzzle\",\"store_name\":\"Puzzle\"}}]}").getBytes());
    }

    /** An MP4 file with a movie header of the given duration and nothing to decode. */
    private static byte[] mp4(int durationMs) {
        // 132 bytes: a 16-byte ftyp box, then a 116-byte moov box holding a 108-byte mvhd whose
        // unwritten fields stay zero.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16 + 16 + 100);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        b.putInt(16 + 100).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        // Version, flags and both times are 0; a timescale of 1000 makes the duration count
        // milliseconds, so 2000 is 2 s.
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
        return b.array();
    }

    private static String top() {
        return Scripts.top().getClass().getSimpleName();
    }

    /** The events database as an earlier session of the app left it. */
    private static TormeraDatabase database() {
        // After start() this is the new provider's database; rows inserted before initialize are
        // what the session finds left over.
        return ComponentRegistry.INSTANCE.provider(RuntimeEnvironment.getApplication()).getDatabase();
    }

    @Test
    public void initializeTakesAKeyOf16CharactersWithoutWhiteSpace() throws Exception {
        // Both fail: one key has 15 characters, the other has 16 with a space.
        scripts.run("Call $ads initialize $act \"0123456789abcde\" $init");
        scripts.run("Call $ads initialize $act \"01234567 9abcdef\" $init");
        assertTrue(printed.text().contains("InitializationListener.onInitFailed(InitError(INVALID_API_KEY: invalid api key))"));
        initialize();
        assertTrue(printed.text().contains("InitializationListener.onInitialized()"));
    }

    @Test
    public void consentReachesTheManifestRequestWhichIsStored() throws Exception {
        scripts.run("Call $ads setDoNotSell true");
        scripts.run("Call $ads setHasUserConsent false");
        initialize();
        // Consent set before initialize reaches the manifest request's query.
        assertTrue(printed.text().contains("&consent_do_not_sell=true&consent_has_user_consent=false"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("tormera_sdk", 0).getString("manifest", "").contains("com.other.puzzle"));
    }

    @Test
    public void connectivityChangesReachTheObserverUntilCleanup() throws Exception {
        initialize();
        scripts.run("net = proxy io.tormera.sdk.NetworkObserver");
        scripts.run("Call $ads registerNetworkObserver $act $net");
        // Registering reports the current state at once.
        assertTrue(printed.text().contains("NetworkObserver.onNetworkChange(true)"));
        scripts.run("cm = Call $act getSystemService \"connectivity\"");
        scripts.run("network = Call $cm getActiveNetwork");
        scripts.run("capabilities = Call $cm getNetworkCapabilities $network");
        scripts.run("scm = CallStatic org.robolectric.Shadows shadowOf $cm");
        String lose = "callbacks = Call $scm getNetworkCallbacks\nlist = new java.util.ArrayList $callbacks\n"
                + "callback = Call $list get 0\nCall $callback onLost $network";
        for (String line : lose.split("\n")) scripts.run(line);
        assertTrue(printed.text().contains("NetworkObserver.onNetworkChange(false)"));
        scripts.run("Call $callback onCapabilitiesChanged $network $capabilities");
        // With limit -1, n matches split into n + 1 parts: 3 means exactly two changes to true, at
        // registration and on the capabilities change.
        assertTrue(printed.text().split("onNetworkChange\\(true\\)", -1).length == 3);
        scripts.run("Call $ads cleanup");
        scripts.run("Call $callback onLost $network");
        // After cleanup the loss no longer reaches the observer, so there is still only one false.
        assertTrue(printed.text().split("onNetworkChange\\(false\\)", -1).length == 2);
        initialize();
        scripts.run("Call $ads registerNetworkObserver $act $net");
        for (String line : lose.split("\n")) scripts.run(line);
        // The callbacks are read anew, so the loss reaches the new registration: two false in all.
        assertTrue(printed.text().split("onNetworkChange\\(false\\)", -1).length == 3);
        // No banner is shown, so the connection's return counts no banner impression.
        assertFalse(printed.text().contains("\"type\":\"show_impression\""));
    }

    @Test
    public void analyticsEventsGoInBatchesAndMmpTrackersOneByOne() throws Exception {
        // Left as an earlier session would leave it, at the highest priority; initialize must send
        // it.
        database().sessionDao().insertEvents(new StorableAnalyticEvent[] {new StorableAnalyticEvent("e-1", "install_opportunity",
                System.currentTimeMillis(), "s-0", "c-0", "{\"gaid\":\"g-0\"}", Priority.HIGHEST)});
        initialize();
        // The MMP tracker event goes in its own POST, while the session's events go together in
        // one batch, attempt before success.
        assertTrue(printed.text().matches("(?s).*backend: POST /api/v1/analytics/mmp-trackers/ \\[\\{\"id\":\"e-1\",\"type\":\"install_opportunity\".*"));
        assertTrue(printed.text().matches("(?s).*backend: POST /api/v1/analytics/ \\[.*\"type\":\"initialize_attempt\".*\"type\":\"initialize_success\".*"));
        // Sent events are deleted from the database.
        assertTrue(database().sessionDao().loadEvents().isEmpty());
    }

    @Test
    public void trackerUrlsArePingedWithTheirMacrosFilled() throws Exception {
        // Gives the tracker ping's path, /com.other.puzzle, a reply.
        served.file("com.other.puzzle", "ok".getBytes());
        // Fills {android_id}.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3");
        database().adDao().insertEvents(new StorableAdvertisingEvent[] {new StorableAdvertisingEvent("t-1", "ad-1", System.currentTimeMillis(),
                "impression", "https://app.appsflyer.com/com.other.puzzle?pid=tormera&clickid={click_id}&advertising_id={gaid}&android_id={android_id}&model={device_model}",
                "{\"event_object_id\":\"obj-42\"}", "s-0", "c-0")});
        initialize();
        String gaid = ComponentRegistry.INSTANCE.provider(RuntimeEnvironment.getApplication()).getIdProvider().advertisingId.getId();
        assertFalse(gaid.isEmpty());
        // {click_id} takes the event's event_object_id, obj-42; {device_model} is Robolectric's
        // model name.
        assertTrue(printed.text().contains("backend: GET /com.other.puzzle?pid=tormera&clickid=obj-42&advertising_id=" + gaid + "&android_id=a1b2c3&model=robolectric"));
        // A pinged tracker event is deleted.
        assertTrue(database().adDao().loadEvents().isEmpty());
    }

    @Test
    public void aRewardedAdWatchedToTheEndEarnsItsReward() throws Exception {
        videoAd("video.mp4", mp4(2000));
        initialize();
        scripts.run("show = proxy io.tormera.sdk.ShowListener");
        scripts.run("Call $ads showRewarded $act $show");
        // 2.5 s passes the end of the 2 s video, and so its quartiles at 0.5, 1 and 1.5 s.
        scripts.run("wait 2500");
        assertTrue(printed.text().matches("(?s).*onShowPlaybackEvent\\(START\\).*FIRST_QUARTILE.*MIDPOINT.*THIRD_QUARTILE.*"));
        scripts.run("wait 4500");
        assertTrue(Scripts.tap("closeButton_AdActivity"));
        // The reward must be reported before onShowCompleted.
        assertTrue(printed.text().matches("(?s).*ShowListener.onUserEarnedReward\\(TormeraReward\\(id=.*ShowListener.onShowCompleted\\(\\).*"));
    }

    private static boolean back() {
        ((androidx.activity.ComponentActivity) Scripts.top()).getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Test
    public void theAdScreensTapsLeadToTheirDialogsTheBrowserTheStoreAndTheEndScreen() throws Exception {
        videoAd("long.mp4", mp4(60000));
        initialize();
        scripts.run("show = proxy io.tormera.sdk.ShowListener");
        scripts.run("Call $ads showRewarded $act $show");
        // The skip button shows after 1 s; a rewarded ad asks before its reward is lost.
        waitUntil(() -> Scripts.tap("skipButton_AdActivity") && Scripts.tap("Continue watching"));
        // The dialog is gone once the ad goes on.
        assertFalse(Scripts.tap("Continue watching"));
        assertTrue(Scripts.tap("infoButton_AdActivity"));
        waitUntil(() -> top().equals("BrowserActivity"));
        assertTrue(top().equals("BrowserActivity") && Scripts.tap("closeButton_BrowserActivity"));
        waitUntil(() -> top().equals("AdActivity"));
        // Where "Keep watching" is not shown, back is pressed and the wait goes on; only the tap
        // ends it.
        waitUntil(() -> Scripts.tap("Keep watching") || back() && false);
        waitUntil(() -> Scripts.tap("skipButton_AdActivity") && Scripts.tap("Close and lose reward"));
        waitUntil(() -> printed.text().contains("ShowListener.onShowFailed(ShowError(SKIPPED"));
        assertTrue(printed.text().contains("ShowListener.onShowFailed(ShowError(SKIPPED"));
        // A skipped rewarded ad never completes.
        assertFalse(printed.text().contains("onShowCompleted"));
        // An interstitial's skip opens its end screen, whose install button opens the store.
        scripts.run("Call $ads showInterstitial $act $show");
        // Skip is tapped until the end screen's install button can be tapped; only that tap ends
        // the wait.
        waitUntil(() -> Scripts.tap("endScreenInstallButton_AdActivity") || Scripts.tap("skipButton_AdActivity") && false);
        waitUntil(() -> printed.text().contains("onShowCompleted"));
        // The store intent comes before completion.
        assertTrue(printed.text().matches("(?s).*startActivity: Intent \\{ act=android.intent.action.VIEW dat=market:.*ShowListener.onShowCompleted\\(\\).*"));
        // Offline, a rewarded ad watched to the end offers to claim its reward online later, and keeps it.
        scripts.run("Call $ads cleanup");
        videoAd("short.mp4", mp4(2000));
        initialize();
        goOffline();
        scripts.run("Call $ads showRewarded $act $show");
        waitUntil(() -> Scripts.tap("claimLaterPortraitButton_AdActivity"));
        // Two completions: the interstitial's and this one.
        waitUntil(() -> printed.count("ShowListener.onShowCompleted()") == 2);
        assertTrue(printed.text().matches("(?s).*ShowListener.onUserEarnedReward\\(.*ShowListener.onShowCompleted\\(\\).*"));
        // The reward earned offline is held as materialized.
        assertTrue(TormeraAds.Companion.checkRewards().getMaterialized().size() == 1);
    }

    /** Lets the looper run until the condition holds, up to 30 s (the machine may be loaded). */
    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        // 300 rounds of 100 ms. It returns quietly on timeout, so callers assert after it.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Scripts.settle(100);
    }

    private void connection(String change) throws Exception {
        // Reads the shadow's callbacks anew on each call, so it reaches whatever is registered
        // now; the change line runs last on the first of them.
        String lines = "cm = Call $act getSystemService \"connectivity\"\nnetwork = Call $cm getActiveNetwork\n"
                + "capabilities = Call $cm getNetworkCapabilities $network\nscm = CallStatic org.robolectric.Shadows shadowOf $cm\n"
                + "callbacks = Call $scm getNetworkCallbacks\nlist = new java.util.ArrayList $callbacks\ncallback = Call $list get 0\n" + change;
        for (String line : lines.split("\n")) scripts.run(line);
    }

    private void goOffline() throws Exception {
        connection("Call $callback onLost $network");
    }

    /** Two ads without media, which banners show in turn every second; the first has an icon. */
    private void bannerAds() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 by 8 PNG for the first ad's icon.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        served.file("icon.png", png.toByteArray());
        // A banner_ad_roller_timeout_seconds of 1 turns the banner every second.
        served.file("tormera/manifest.json", ("{\"meta\":{\"ttl\":600,\"banner_ad_roller_timeout_seconds\":1},\"ads\":["
                + "{\"id\":\"ad-1\",\"target_app_meta\":{\"store_id\":\"com.other.puzzle\",\"store_name\":\"Puzzle\",\"icon\":\"https://cdn.example/icon.png\"}},"
                + "{\"id\":\"ad-2\",\"target_app_meta\":{\"store_id\":\"com.other.racer\",\"store_name\":\"Racer\"}}]}").getBytes());
    }

    private void showBanner() throws Exception {
        scripts.run("banner = proxy io.tormera.sdk.AdViewListener");
        scripts.run("view = Call $ads createBanner $act $banner");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and the banner's own height.
        scripts.run("params = new android.widget.FrameLayout$LayoutParams -1 -2");
        scripts.run("Call $act addContentView $view $params");
    }

    /** The banner tapped offline: its ad's reward is held. */
    private void earnRewardOffline() throws Exception {
        goOffline();
        // Either ad may be on screen when tapped.
        assertTrue(Scripts.tap("Puzzle") || Scripts.tap("Racer"));
        waitUntil(() -> TormeraAds.Companion.checkRewards().getMaterialized().size() == 1);
        assertTrue(TormeraAds.Companion.checkRewards().getMaterialized().size() == 1);
    }

    @Test
    public void aBannerShowsTheAdsInTurnAndATapOpensTheStoreOnlineOrEarnsARewardOffline() throws Exception {
        bannerAds();
        initialize();
        // The refresh interval is the stored manifest's as the session starts.
        scripts.run("Call $ads cleanup");
        initialize();
        showBanner();
        waitUntil(() -> printed.count("AdViewListener.onShowImpression(") >= 3);
        // Three impressions of two ads mean at least one ad was shown twice.
        assertTrue(printed.count("AdViewListener.onShowImpression(") >= 3);
        assertTrue("an ad's icon is downloaded once", printed.count("backend: GET /icon.png") == 1);
        assertTrue(Scripts.tap("Puzzle") || Scripts.tap("Racer"));
        // The click is reported on the line right before the store intent.
        assertTrue(printed.text().matches("(?s).*AdViewListener.onAdClicked\\(\\)\n.*startActivity: Intent \\{ act=android.intent.action.VIEW dat=market:.*"));
        earnRewardOffline();
        // The offline tap opened no store page.
        assertTrue(printed.count("startActivity: Intent { act=android.intent.action.VIEW dat=market:") == 1);
    }

    @Test
    public void checkRewardsListsTheRewardsThatEarlierSessionsStored() throws Exception {
        bannerAds();
        initialize();
        showBanner();
        earnRewardOffline();
        // Back online before cleanup.
        connection("Call $callback onCapabilitiesChanged $network $capabilities");
        scripts.run("Call $ads cleanup");
        // After cleanup there is no session to ask.
        assertTrue(TormeraAds.Companion.checkRewards() == null);
        initialize();
        TormeraRewards rewards = TormeraAds.Companion.checkRewards();
        // The reward outlives the session and is still unclaimed.
        assertTrue(rewards.getMaterialized().size() == 1 && rewards.getClaimed().isEmpty());
    }

    @Test
    public void claimRewardsOpensTheClaimScreenOnlineWithAnUnclaimedReward() throws Exception {
        bannerAds();
        initialize();
        showBanner();
        scripts.run("claim = proxy io.tormera.sdk.ClaimRewardsListener");
        scripts.run("Call $ads claimRewards $act $claim");
        // No offline tap has happened yet, so there is nothing to claim.
        assertTrue(printed.text().contains("ClaimRewardsListener.onRewardScreenFailed(ClaimRewardError(NO_UNCLAIMED_REWARDS"));
        // tapped offline on both apps
        goOffline();
        waitUntil(() -> Scripts.tap("Puzzle"));
        waitUntil(() -> Scripts.tap("Racer"));
        // One reward per app.
        waitUntil(() -> TormeraAds.Companion.checkRewards().getMaterialized().size() == 2);
        String id = TormeraAds.Companion.checkRewards().getMaterialized().get(0);
        String other = TormeraAds.Companion.checkRewards().getMaterialized().get(1);
        scripts.run("Call $ads claimRewards $act $claim");
        // Offline, an unclaimed reward is not enough to open the screen.
        assertTrue(printed.text().contains("ClaimRewardsListener.onRewardScreenFailed(ClaimRewardError(NO_CONNECTION"));
        connection("Call $callback onCapabilitiesChanged $network $capabilities");
        scripts.run("Call $ads claimRewards $act $claim");
        assertTrue(printed.text().contains("ClaimRewardsListener.onRewardScreenShown()") && top().equals("ClaimRewardActivity"));
        // Tapped until it takes (the sheet slides in first): each claim opens its app's store page, the first leaves the
        // screen to the other app's reward.
        waitUntil(() -> printed.text().contains("dat=market:") || Scripts.tap("installButton_ClaimRewardScreen") && false);
        // After the first claim the screen stays open for the other reward.
        assertFalse(printed.text().contains("onRewardScreenClosed"));
        waitUntil(() -> printed.text().contains("onRewardScreenClosed") || Scripts.tap("installButton_ClaimRewardScreen") && false);
        assertTrue(printed.count("startActivity: Intent { act=android.intent.action.VIEW dat=market:") == 2);
        // Both rewards come in one call, in materialized order, before the screen closes.
        assertTrue(printed.text().matches("(?s).*ClaimRewardsListener.onUserClaimedRewards\\(\\[TormeraReward\\(id=" + id + "\\), TormeraReward\\(id=" + other
                + "\\)\\]\\)\n.*ClaimRewardsListener.onRewardScreenClosed\\(\\).*"));
        assertTrue(TormeraAds.Companion.checkRewards().getClaimed().equals(java.util.Arrays.asList(id, other)));
        scripts.run("Call $ads claimRewards $act $claim");
        // Counted twice: once before the taps, and now with all rewards claimed.
        assertTrue(printed.count("NO_UNCLAIMED_REWARDS") == 2);
    }

    @Test
    public void aShowFailsWithItsType() throws Exception {
        scripts.run("show = proxy io.tormera.sdk.ShowListener");
        scripts.run("Call $ads showInterstitial $act $show");
        // No show works before initialize.
        assertTrue(printed.text().contains("ShowListener.onShowFailed(ShowError(NOT_INITIALIZED"));
        initialize();
        scripts.run("Call $ads showInterstitial $act $show");
        // The default manifest's one ad has no media.
        assertTrue(printed.text().contains("ShowListener.onShowFailed(ShowError(NO_AD_AVAILABLE"));
        scripts.run("Call $ads cleanup");
        // Undecodable media: the shows fail and no ad screen stays open.
        videoAd("broken.mp4", "not a video".getBytes());
        initialize();
        scripts.run("Call $ads showRewarded $act $show");
        scripts.run("Call $ads showInterstitial $act $show");
        assertTrue(printed.text().contains("ShowListener.onShowFailed(ShowError(MEDIA_PLAYER_ERROR"));
        assertFalse(top().equals("AdActivity"));
    }
}
