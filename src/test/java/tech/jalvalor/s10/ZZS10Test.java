package tech.jalvalor.s10;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tech.jalvalor.core_sdk.CrackleConfig;
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk;
import tech.jalvalor.cracklertbsdk.CrackleRtbVideoTest;
import tech.jalvalor.cracklertbsdk.R;
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic;
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo;
import tech.jalvalor.cracklertbsdk.vast4.VastResolverTest;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class ZZS10Test {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Test
    public void aCrackleInterstitialWhoseWaterfallNamesTheRtbAdapterLoadsAndShowsThroughIt() throws Exception {
        // Both the core SDK and the RTB SDK are reset, since each test initializes them again.
        CrackleConfig.newProcess();
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        JSONObject unit = CrackleConfig.unit("INT_1_1", 0).put("f", "[10]")
                .put("l", new JSONArray().put(new JSONObject("{\"a\":\"10\",\"b\":\"1\",\"c\":\"20\",\"d\":\"50\",\"e\":\"true\",\"f\":\"\",\"g\":\"\"}")));
        CrackleConfig.store(CrackleConfig.serve(served, "", unit));
        // The adapter's tagId is the unit path with "_1_J" added, so "/1234/INT_1_1" becomes
        // "/1234/INT_1_1_1_J", and the bid file is named after it.
        served.file("rtb/1234/INT_1_1_1_J.json", "{\"price\":2.5,\"admFile\":\"rtb/ad.html\"}".getBytes());
        // Unlike the markup in CrackleRtbTest, this page calls enableCloseActivity(), so the close
        // button can be clicked below.
        served.file("rtb/ad.html", "<p>Drums</p><script>android.enableCloseActivity();</script>".getBytes());
        unity.Chromium.start();
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        // Fixed waits let init fetch the stored config before the ad is created.
        scripts.run("wait 1500");
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleInterstitialAd $act \"/1234/INT_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdListener");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1500");
        // org.json writes "/" as "\/". The adapter sends 0.01 as the floor.
        assertTrue("the adapter asks for a bid for the unit", printed.text().contains("\"tagId\":\"\\/1234\\/INT_1_1_1_J\",\"bidFloor\":0.01"));
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdLoaded("));
        scripts.run("Call $ad showAd $act");
        // This waits up to 10 s for the page to render and count the impression.
        for (int i = 0; i < 50 && !printed.text().contains("CrackleNewAdListener.onAdImpression()"); i++) scripts.run("wait 200");
        assertTrue(Scripts.top() instanceof ShowFullScreenStatic);
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDisplayed()\nCrackleNewAdListener.onAdImpression()"));
        Scripts.top().findViewById(R.id.btnClose).performClick();
        scripts.run("wait 500");
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDismissed()"));
    }

    @Test
    public void aCrackleRewardedAdWhoseWaterfallNamesTheRtbAdapterPlaysItsVideoAndRewards() throws Exception {
        CrackleConfig.newProcess();
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        // The same permission the RTB video test grants.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        JSONObject unit = CrackleConfig.unit("RWD_1_1", 0).put("f", "[10]")
                .put("l", new JSONArray().put(new JSONObject("{\"a\":\"10\",\"b\":\"1\",\"c\":\"20\",\"d\":\"50\",\"e\":\"true\",\"f\":\"\",\"g\":\"\"}")));
        CrackleConfig.store(CrackleConfig.serve(served, "", unit));
        // The bid gives no creativeType, yet the test expects the video activity.
        served.file("rtb/1234/RWD_1_1_1_J.json", "{\"price\":2.5,\"admFile\":\"rtb/vast.xml\"}".getBytes());
        served.file("rtb/vast.xml", VastResolverTest.inline(served.base).getBytes());
        // The 3 s WAV matches the creative's duration.
        served.file("video.wav", CrackleRtbVideoTest.wav(3));
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        // the web views' renderer starts once a process: here, so the video's 5 s render timer measures its page only
        scripts.run("warm = new android.webkit.WebView $act");
        scripts.run("Call $warm loadUrl \"about:blank\"");
        scripts.run("Call $warm destroy");
        scripts.run("ad = new tech.jalvalor.core_sdk.ads.CrackleRewardedAd $act \"/1234/RWD_1_1\"");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdListener");
        scripts.run("r = proxy tech.jalvalor.core_sdk.listener.CrackleUserRewardListener");
        scripts.run("Call $ad setListener $l");
        scripts.run("Call $ad setRewardedListener $r");
        scripts.run("Call $ad loadAd");
        scripts.run("wait 1500");
        assertTrue(printed.text().contains("\"tagId\":\"\\/1234\\/RWD_1_1_1_J\""));
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdLoaded("));
        scripts.run("Call $ad showAd $act");
        // This waits up to 15 s for the video to play to its end.
        for (int i = 0; i < 75 && !printed.text().contains("onUserRewarded"); i++) scripts.run("wait 200");
        assertTrue(Scripts.top() instanceof ShowFullScreenVideo);
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDisplayed()\nCrackleNewAdListener.onAdImpression()"));
        // The core listener prints the reward with type= where the RTB listener prints label=.
        assertTrue(printed.text().contains("CrackleUserRewardListener.onUserRewarded(CrackleReward(amount=1, type=crackle-reward))"));
        // The close button is clicked only once the end card has been viewed.
        for (int i = 0; i < 50 && !printed.text().contains("GET /track/cardview"); i++) scripts.run("wait 200");
        ((ShowFullScreenVideo) Scripts.top()).getWebView().evaluateJavascript("document.getElementById('closeButton').click()", null);
        // Up to 5 s for the dismissal to reach the core listener.
        for (int i = 0; i < 25 && !printed.text().contains("CrackleNewAdListener.onAdDismissed()"); i++) scripts.run("wait 200");
        assertTrue(printed.text().contains("CrackleNewAdListener.onAdDismissed()"));
    }

    @Test
    public void aCrackleBannerWhoseWaterfallNamesTheRtbAdapterShowsItsBidThroughIt() throws Exception {
        CrackleConfig.newProcess();
        CrackleRtbSdk.INSTANCE.getInitialized().set(false);
        JSONObject unit = CrackleConfig.unit("BAN_50_320_1", 0).put("p", "-1").put("f", "[10]")
                .put("l", new JSONArray().put(new JSONObject("{\"a\":\"10\",\"b\":\"1\",\"c\":\"20\",\"d\":\"50\",\"e\":\"true\",\"f\":\"\",\"g\":\"\"}")));
        CrackleConfig.store(CrackleConfig.serve(served, "", unit));
        // The creative size matches the 320×50 banner asked for.
        served.file("rtb/1234/BAN_50_320_1_1_J.json", ("{\"price\":1.5,\"admFile\":\"rtb/banner.html\",\"creativeWidth\":320,\"creativeHeight\":50,"
                + "\"impressionTracker\":\"" + served.base + "track/imp\"}").getBytes());
        served.file("rtb/banner.html", "<p>Drums</p>".getBytes());
        unity.Chromium.start();
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        scripts.run("v = new tech.jalvalor.core_sdk.ads.CrackleAdView $act");
        scripts.run("Call $v setAdUnit \"/1234/BAN_50_320_1\"");
        // AdSize$BANNER is the nested object's binary name.
        scripts.run("size = GetStatic tech.jalvalor.core_sdk.AdSize$BANNER INSTANCE");
        scripts.run("Call $v setAdSizes $size");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener");
        scripts.run("Call $v setListener $l");
        // The view is made the activity's content so the banner renders and counts its impression.
        scripts.run("Call $act setContentView $v");
        scripts.run("Call $v loadAd");
        for (int i = 0; i < 50 && !printed.text().contains("backend: GET /track/imp"); i++) scripts.run("wait 200");
        // The banner request lists both 320×50 and 300×50 formats.
        assertTrue("the adapter asks for a banner bid for the unit", printed.text().contains("\"format\":[{\"width\":320,\"height\":50},{\"width\":300,\"height\":50}]},\"tagId\":\"\\/1234\\/BAN_50_320_1_1_J\""));
        assertTrue(printed.text().contains("CrackleNewAdViewAdListener.onAdLoaded(CrackleAd(eCpm=0.0, width=320, height=50))"));
        assertTrue(printed.text().contains("CrackleNewAdViewAdListener.onAdImpression()"));
        // The view is destroyed so the banner stops before the test ends.
        scripts.run("Call $v destroy");
    }
}
