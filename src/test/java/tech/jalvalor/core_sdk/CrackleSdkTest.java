package tech.jalvalor.core_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tech.jalvalor.core_sdk.core.AdCacheManager;
import tech.jalvalor.core_sdk.core.ApiRepository;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class CrackleSdkTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    /** Each test starts the SDK as a new process would: its once-only flags down and no SSP found yet. */
    @org.junit.Before
    public void newProcess() throws Exception {
        for (String flag : new String[] {"initFlag", "cachingTriggered"}) {
            java.lang.reflect.Field field = CrackleSdk.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) field.get(null)).set(false);
        }
        tech.jalvalor.core_sdk.core.FirebaseBootstrap.INSTANCE.getInitialized().set(false);
        AdCacheManager.INSTANCE.getSspByName().clear();
        AdCacheManager.INSTANCE.getSspByAdUnitId().clear();
    }

    @Test
    public void initializeFindsTheGamAdapterRunsTheCallbackAndARepeatOnlyRunsItsCallback() throws Exception {
        Scripts.launch();
        storeConfigFromTheServer();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("cb = proxy java.lang.Runnable");
        scripts.run("sdk = GetStatic tech.jalvalor.core_sdk.CrackleSdk INSTANCE");
        scripts.run("Call $sdk initialize $act $cb");
        scripts.run("wait 1500");
        assertEquals(2, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertTrue(AdCacheManager.INSTANCE.getSspByName().containsKey("3"));
        int requests = printed.text().split("backend: ", -1).length;
        scripts.run("Call $sdk initialize $act $cb");
        assertEquals(3, printed.text().split("Runnable.run\\(\\)", -1).length);
        assertEquals("a repeat call sets nothing up again", requests, printed.text().split("backend: ", -1).length);
        assertTrue("the stored config's unit is cached through the GAM adapter", printed.text().contains("backend: GET /gma/"));
    }

    @Test
    public void aConfigFromRemoteConfigTurnsTheGamAdapterOff() throws Exception {
        Scripts.launch();
        android.os.Bundle meta = new android.os.Bundle();
        meta.putString("crackle_key", "fai=1:2:android:3~~~fak=key~~~fpi=music");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
        served.file("firebase/music/remoteconfig.json", new JSONObject().put("csd_1_2_6", serverAnswer("3")).toString().getBytes());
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
        String answer = serverAnswer("");
        String tampered = answer.substring(0, 20) + (answer.charAt(20) == 'A' ? 'B' : 'A') + answer.substring(21);
        Object stored = AdCacheManager.INSTANCE.getConfig();
        ApiRepository repository = new ApiRepository(RuntimeEnvironment.getApplication());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repository.fetchAndSaveConfig(tampered, continuation));
        Thread.sleep(1000);
        assertTrue(printed.text().contains("RESPONSE_DECRYPT_ERROR"));
        assertTrue(printed.text().contains("backend: POST /logger/v1/saveAdFailLog"));
        assertSame(stored, AdCacheManager.INSTANCE.getConfig());
    }

    /** A previous session's config: the server's answer, decrypted and stored as the SDK does. */
    private void storeConfigFromTheServer() throws Exception {
        String answer = serverAnswer("");
        ApiRepository repository = new ApiRepository(RuntimeEnvironment.getApplication());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repository.fetchAndSaveConfig(answer, continuation));
        assertTrue("the server's encrypted config decrypts into its ad unit", AdCacheManager.INSTANCE.getConfig().getAdUnits().stream()
                .anyMatch(info -> info.getAdUnitId().equals("/1234/INT_1_1") && info.getCacheCount() == 1));
    }

    /** The server's encrypted answer for a config of one interstitial unit on the GAM adapter, with the SSPs it turns off. */
    private String serverAnswer(String disabledSsp) throws Exception {
        JSONObject unit = new JSONObject();
        for (String letter : letters(76)) unit.put(letter, "0");
        unit.put("a", "INT_1_1").put("f", "[3]").put("g", "[3000]").put("bt", "[0]").put("k", "").put("al", "")
                .put("ax", "0-0").put("ay", "").put("i", "1").put("j", "55").put("n", "1")
                .put("l", new JSONArray().put(new JSONObject("{\"a\":\"3\",\"b\":\"1\",\"c\":\"20\",\"d\":\"50\",\"e\":\"true\",\"f\":\"\",\"g\":\"\"}")));
        JSONObject config = new JSONObject();
        for (String letter : letters(34)) config.put(letter, "0");
        config.put("a", "1").put("b", new JSONArray().put(unit)).put("e", "/1234/").put("m", "").put("ab", "").put("ae", "")
                .put("aa", disabledSsp).put("ac", "").put("f", "").put("af", "5");
        served.file("crackle/config.json", config.toString().getBytes());
        served.file("gma/1234/INT_1_1.json", "{\"format\":\"interstitial\",\"valueMicros\":2000}".getBytes());
        return new String(new java.net.URL(served.base + "user-module/v5/getAppIdAdUnitsMap").openStream().readAllBytes());
    }

    /** The serial names a, b, ..., z, aa, ab, ... of the first n fields. */
    private static java.util.List<String> letters(int n) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) names.add(i < 26 ? String.valueOf((char) ('a' + i)) : "" + (char) ('a' + i / 26 - 1) + (char) ('a' + i % 26));
        return names;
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
