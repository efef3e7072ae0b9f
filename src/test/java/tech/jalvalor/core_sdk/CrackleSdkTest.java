package tech.jalvalor.core_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.webkit.WebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tech.jalvalor.core_sdk.core.AdCacheManager;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleSdkTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void newProcess() throws Exception {
        CrackleConfig.newProcess();
    }

    @Test
    public void initializeFindsTheGamAdapterRunsTheCallbackAndARepeatOnlyRunsItsCallback() throws Exception {
        Scripts.launch();
        // The unit is stored before initialize runs, so initialize starts from this config, which
        // has one cached ad for /1234/INT_1_1.
        CrackleConfig.store(CrackleConfig.serve(served, "", CrackleConfig.unit("INT_1_1", 1)));
        assertTrue("the server's encrypted config decrypts into its ad unit", AdCacheManager.INSTANCE.getConfig().getAdUnits().stream()
                .anyMatch(info -> info.getAdUnitId().equals("/1234/INT_1_1") && info.getCacheCount() == 1));
        served.file("gma/1234/INT_1_C.json", "{\"format\":\"interstitial\",\"valueMicros\":2000}".getBytes());
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        // With a limit of -1, split keeps trailing empty parts, so n occurrences give n + 1 parts.
        // 2 means the callback ran exactly once.
        assertEquals(2, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertTrue(AdCacheManager.INSTANCE.getSspByName().containsKey("3"));
        // Counted the same way as the callback. Equal counts before and after the repeat call mean
        // the repeat sent no request.
        int requests = printed.text().split("backend: ", -1).length;
        scripts.run("Call $sdk initialize $act $cb");
        assertEquals(3, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertEquals("a repeat call sets nothing up again", requests, printed.text().split("backend: ", -1).length);
        // The path keeps the unit id's leading slash after "gma/", hence the double slash.
        assertTrue("the stored config's unit is cached through the GAM adapter", printed.text().contains("backend: GET /gma//1234/INT_1_C.json"));
        assertEquals(1, AdCacheManager.INSTANCE.getExpiringAds().size());
    }

    @Test
    public void aConfigFromRemoteConfigTurnsTheGamAdapterOff() throws Exception {
        Scripts.launch();
        Bundle meta = new Bundle();
        // fpi=music picks the firebase/music path the remote config is served from.
        meta.putString("crackle_key", "fai=1:2:android:3~~~fak=key~~~fpi=music");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
        // "3" is the adapter name the first test finds registered. Disabling it here must keep it
        // out of getSspByName.
        String answer = CrackleConfig.serve(served, "3", CrackleConfig.unit("INT_1_1", 0));
        served.file("firebase/music/remoteconfig.json", new JSONObject().put("csd_1_2_6", answer).toString().getBytes());
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        assertTrue(printed.text().contains("backend: GET /firebase/music/remoteconfig.json"));
        assertTrue(AdCacheManager.INSTANCE.getConfig().getDisabledSsp().contains("3"));
        assertFalse("the adapter the config turned off is no longer ready", AdCacheManager.INSTANCE.getSspByName().containsKey("3"));
    }

    @Test
    public void aConfigTheKeyDoesNotOpenIsLoggedAndKeepsTheStoredOne() throws Exception {
        String answer = CrackleConfig.serve(served, "", CrackleConfig.unit("INT_1_1", 0));
        // Swaps the character at index 20 for a different letter, whatever it was, so the stored
        // text no longer decrypts.
        String tampered = answer.substring(0, 20) + (answer.charAt(20) == 'A' ? 'B' : 'A') + answer.substring(21);
        // Taken before the failing store, so assertSame proves the old config object is still the
        // one in use.
        Object stored = AdCacheManager.INSTANCE.getConfig();
        CrackleConfig.store(tampered);
        // Gives the failure time to be printed and posted before the checks.
        Thread.sleep(1000);
        assertTrue(printed.text().contains("RESPONSE_DECRYPT_ERROR"));
        assertTrue(printed.text().contains("backend: POST /logger/v1/saveAdFailLog"));
        assertSame(stored, AdCacheManager.INSTANCE.getConfig());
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
