package tech.jalvalor.core_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleSdkTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Test
    public void initializeFindsTheGamAdapterRunsTheCallbackAndARepeatOnlyRunsItsCallback() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        assertEquals(2, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertTrue(tech.jalvalor.core_sdk.core.AdCacheManager.INSTANCE.getSspByName().containsKey("3"));
        int requests = printed.text().split("backend: ", -1).length;
        scripts.run("Call $sdk initialize $act $cb");
        assertEquals(3, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertEquals("a repeat call sets nothing up again", requests, printed.text().split("backend: ", -1).length);
    }

    @Test
    public void initWebViewForAdsOpensTheViewToAds() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        WebView view = (WebView) scripts.run("view = new android.webkit.WebView $act");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initWebViewForAds $view");
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertFalse(view.getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
