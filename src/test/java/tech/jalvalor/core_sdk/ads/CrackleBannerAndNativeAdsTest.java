package tech.jalvalor.core_sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tech.jalvalor.core_sdk.CrackleConfig;
import tech.jalvalor.core_sdk.R;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleBannerAndNativeAdsTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    private static final String NATIVE = "{\"format\":\"native\",\"headline\":\"Drum Hero\",\"advertiser\":\"Beat Co\",\"body\":\"Keep the beat\","
            + "\"callToAction\":\"Play\",\"starRating\":4.5,\"clickUrl\":\"https://example.com/drums\"}";

    /**
     * The SDK started on a config of a 320x50 banner unit that refreshes every second, holds taps for 2 s after the
     * impression, and of a native unit.
     */
    @Before
    public void initialize() throws Exception {
        CrackleConfig.newProcess();
        CrackleConfig.store(CrackleConfig.serve(served, "", CrackleConfig.unit("BAN_50_320_1", 0).put("q", "1").put("bu", "2000").put("p", "-1"),
                CrackleConfig.unit("NAT_1_1", 0).put("p", "-1")));
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1000");
    }

    @Test
    public void aBannerLoadsRefreshesPausesWithItsActivityAndIsDestroyed() throws Exception {
        // The unit /1234/BAN_50_320_1 is filled from gma/1234/BAN_1_C.json.
        served.file("gma/1234/BAN_1_C.json", "{\"format\":\"banner\",\"width\":320,\"height\":50}".getBytes());
        CrackleAdView view = (CrackleAdView) scripts.run("v = new tech.jalvalor.core_sdk.ads.CrackleAdView $act");
        scripts.run("Call $v setAdUnit \"/1234/BAN_50_320_1\"");
        scripts.run("size = GetStatic tech.jalvalor.core_sdk.AdSize$BANNER INSTANCE");
        scripts.run("Call $v setAdSizes $size");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener");
        scripts.run("Call $v setListener $l");
        scripts.run("row = new android.widget.LinearLayout $act");
        scripts.run("Call $row addView $v");
        scripts.run("Call $act setContentView $row");
        scripts.run("Call $v loadAd");
        scripts.run("wait 500");
        assertTrue(printed.text().contains("CrackleNewAdViewAdListener.onAdLoaded(CrackleAd(eCpm=0.0, width=320, height=50))"));
        assertEquals(1, view.getChildCount());
        // Kept by reference, because a refresh puts a new child view in its place.
        View shown = view.getChildAt(0);
        scripts.run("Call $v startAutoRefresh");
        // 2.5 s covers at least two periods of the 1 s refresh.
        scripts.run("wait 2500");
        assertTrue("refreshed", view.getChildAt(0) != shown);
        // Opening a second activity over the banner's activity pauses it.
        scripts.run("cls = CallStatic java.lang.Class forName \"com.tormenex.superpowered.MusicPlay\"");
        scripts.run("intent = new android.content.Intent $act $cls");
        scripts.run("Call $act startActivity $intent");
        // The 300 ms let a refresh that was already running finish before the shown child is taken
        // again.
        scripts.run("wait 300");
        shown = view.getChildAt(0);
        scripts.run("wait 2500");
        assertTrue("no refresh while its activity is paused", view.getChildAt(0) == shown);
        // refreshTask is read as a field. Pausing cancels it rather than only skipping runs.
        assertTrue(((java.util.concurrent.Future<?>) scripts.run("Get $v refreshTask")).isCancelled());
        // Finishing the top activity resumes the banner's activity, which must schedule a new
        // refresh task.
        Scripts.top().finish();
        scripts.run("wait 500");
        assertFalse("refreshing again once its activity is back", ((java.util.concurrent.Future<?>) scripts.run("Get $v refreshTask")).isCancelled());
        scripts.run("Call $v destroy");
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void aMediationAdViewGivesItsBannerView() throws Exception {
        served.file("gma/1234/BAN_1_C.json", "{\"format\":\"banner\",\"width\":320,\"height\":50}".getBytes());
        scripts.run("m = new tech.jalvalor.core_sdk.ads.CrackleMediationAdView $act");
        scripts.run("Call $m setAdUnit \"/1234/BAN_50_320_1\"");
        scripts.run("size = GetStatic tech.jalvalor.core_sdk.AdSize$BANNER INSTANCE");
        scripts.run("Call $m setAdSizes $size");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener");
        scripts.run("Call $m setListener $l");
        scripts.run("Call $m loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("CrackleAdViewAdListener.onAdLoaded(0.0)"));
        assertEquals(1, ((ViewGroup) scripts.run("Call $m getView")).getChildCount());
    }

    @Test
    public void theAdLoaderHandsOnANativeAdThatANativeViewDrawsInTheTemplate() throws Exception {
        served.file("gma/1234/NAT_1_C.json", NATIVE.getBytes());
        scripts.run("b = new tech.jalvalor.core_sdk.ads.CrackleAdLoader$Builder $act \"/1234/NAT_1_1\"");
        scripts.run("n = proxy kotlin.jvm.functions.Function1");
        scripts.run("Call $b forNativeAd $n");
        scripts.run("loader = Call $b build");
        scripts.run("Call $loader loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("Function1.invoke("));
        // Scripts.received holds the ad the Function1 proxy got.
        scripts.run("ad = GetStatic unity.Scripts received");
        // Resource ids go into the script as their int values.
        scripts.run("builder = new tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder$Builder " + R.layout.native_large_layout_template);
        scripts.run("Call $builder setHeadlineTextViewId " + R.id.headline_txt);
        scripts.run("Call $builder setBodyTextViewId " + R.id.body_txt);
        scripts.run("Call $builder setCallToActionButtonId " + R.id.cta);
        scripts.run("binder = Call $builder build");
        View native_ = (View) scripts.run("nv = new tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdView $act $ad $binder");
        scripts.run("Call $act setContentView $nv");
        assertEquals("Drum Hero", ((TextView) native_.findViewById(R.id.headline_txt)).getText().toString());
        assertEquals("Keep the beat", ((TextView) native_.findViewById(R.id.body_txt)).getText().toString());
        // "Play" is the callToAction text, so this taps the call-to-action button.
        assertTrue(Scripts.tap("Play"));
        // Intent's string form shortens the data URI to its scheme and host, so only the host of
        // clickUrl is matched.
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
    }

    @Test
    public void theGamAndMaxNativeViewsDrawTheAdInTheirViews() throws Exception {
        served.file("gma/1234/NAT_1_C.json", NATIVE.getBytes());
        scripts.run("b = new tech.jalvalor.core_sdk.ads.CrackleAdLoader$Builder $act \"/1234/NAT_1_1\"");
        scripts.run("n = proxy kotlin.jvm.functions.Function1");
        scripts.run("Call $b forNativeAd $n");
        scripts.run("loader = Call $b build");
        scripts.run("Call $loader loadAd");
        scripts.run("wait 1000");
        Object ad = scripts.run("ad = GetStatic unity.Scripts received");
        // MAX's native view: the publisher's views, bound in the order icon, headline, advertiser, body, call to action
        android.app.Activity activity = Scripts.top();
        android.widget.LinearLayout main = new android.widget.LinearLayout(activity);
        java.util.List<View> views = new java.util.ArrayList<>();
        for (String text : new String[] {"icon", "headline", "advertiser", "body", "Buy"}) {
            TextView view = new TextView(activity);
            view.setText(text);
            main.addView(view);
            views.add(view);
        }
        View max = new tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView(activity,
                (tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd) ad, main, new android.widget.FrameLayout(activity), null, views);
        activity.setContentView(max);
        // "Buy" is the last of the views, the call-to-action slot, so tapping it opens clickUrl.
        assertTrue(Scripts.tap("Buy"));
        scripts.run("wait 200");
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/..."));
        // The GAM native queue, as Ad Manager's mediation of Crackle fills it
        scripts.run("info = GetStatic tech.jalvalor.core_sdk.core.AppInfo INSTANCE");
        scripts.run("Call $info cacheGamNativeAd $loader $ad");
        scripts.run("builder = new tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder$Builder " + R.layout.native_banner_layout_template);
        scripts.run("Call $builder setHeadlineTextViewId " + R.id.headline_txt);
        scripts.run("binder = Call $builder build");
        scripts.run("gam = GetStatic tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView INSTANCE");
        // "response-1" keys the cached ad. Showing it twice must give the same ad both times.
        View gam = (View) scripts.run("Call $gam showNativeAd $act \"response-1\" $binder");
        assertEquals("Drum Hero", ((TextView) gam.findViewById(R.id.headline_txt)).getText().toString());
        assertEquals("the same response draws the same ad", "Drum Hero",
                ((TextView) ((View) scripts.run("Call $gam showNativeAd $act \"response-1\" $binder")).findViewById(R.id.headline_txt)).getText().toString());
        scripts.run("Call $gam destroyNativeAd \"response-1\"");
        // After destroyNativeAd, the same key gives an empty view.
        assertEquals("destroyed", 0, ((ViewGroup) scripts.run("Call $gam showNativeAd $act \"response-1\" $binder")).getChildCount());
    }

    @Test
    public void theGamBannerDrawsANativeAdInTheBannerBoxAndHoldsTapsAfterTheImpression() throws Exception {
        // The banner unit is served a native creative, which is drawn in the banner's own
        // template.
        served.file("gma/1234/BAN_1_C.json", NATIVE.getBytes());
        scripts.run("v = new tech.jalvalor.core_sdk.ads.CrackleAdView $act");
        scripts.run("Call $v setAdUnit \"/1234/BAN_50_320_1\"");
        scripts.run("size = GetStatic tech.jalvalor.core_sdk.AdSize$BANNER INSTANCE");
        scripts.run("Call $v setAdSizes $size");
        scripts.run("l = proxy tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener");
        scripts.run("Call $v setListener $l");
        scripts.run("Call $act setContentView $v");
        scripts.run("Call $v loadAd");
        scripts.run("wait 1000");
        assertTrue(printed.text().contains("CrackleNewAdViewAdListener.onAdImpression()"));
        assertEquals("Beat Co", ((TextView) Scripts.top().findViewById(R.id.secondary_txt)).getText().toString());
        assertTrue(Scripts.tap("Play"));
        // The first tap falls inside the 2 s hold after the impression, so it must not count as a
        // click.
        assertFalse("held back just after the impression", printed.text().contains("onAdClicked"));
        // Taps every 200 ms for at most 25 rounds, 5 s in all, well past the 2 s hold. The loop
        // ends at the first printed click.
        for (int i = 0; i < 25 && !printed.text().contains("onAdClicked"); i++) {
            scripts.run("wait 200");
            assertTrue(Scripts.tap("Play"));
        }
        assertTrue("a tap after the hold is a click", printed.text().contains("CrackleNewAdViewAdListener.onAdClicked()"));
    }
}
