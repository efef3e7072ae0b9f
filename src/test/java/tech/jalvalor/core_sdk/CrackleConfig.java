package tech.jalvalor.core_sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import tech.jalvalor.core_sdk.core.AdCacheManager;
import tech.jalvalor.core_sdk.core.ApiRepository;
import tech.jalvalor.core_sdk.core.FirebaseBootstrap;
import unity.Served;

/** Crackle configs as the server sends them, under the serial letters of AdConfigResponse and AdUnitPayload. */
public final class CrackleConfig {
    private CrackleConfig() {}

    /** The SDK as a new process has it: its once-only flags down, no SSP found and nothing cached yet. */
    public static void newProcess() throws Exception {
        // Static flags that are set once per process; they are cleared so each test initializes
        // anew.
        for (String flag : new String[] {"initFlag", "cachingTriggered"}) {
            java.lang.reflect.Field field = CrackleSdk.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(false);
        }
        FirebaseBootstrap.INSTANCE.getInitialized().set(false);
        AdCacheManager.INSTANCE.getSspByName().clear();
        AdCacheManager.INSTANCE.getSspByAdUnitId().clear();
        AdCacheManager.INSTANCE.getExpiringAds().clear();
        tech.jalvalor.core_sdk.core.AdViewRegistry.INSTANCE.getActivityAdViews().clear();
    }

    /**
     * An ad unit NAME (INT_, RWD_, RWI_ or APO_ and numbers) on the GAM adapter alone, caching cacheCount ads, at
     * most 5 loads a minute; the adapter asks Ad Manager for /1234/ + the name's prefix + "_1_C".
     */
    public static JSONObject unit(String name, int cacheCount) throws Exception {
        JSONObject unit = new JSONObject();
        // All 76 fields default to "0", then the ones that matter are set.
        for (String letter : letters(76)) unit.put(letter, "0");
        // bs takes the prefix before the first '_', so "RWD_7" gives "RWD"; a name without '_'
        // throws StringIndexOutOfBoundsException.
        return unit.put("a", name).put("bs", name.substring(0, name.indexOf('_'))).put("f", "[3]").put("g", "[3000]")
                .put("bt", "[0]").put("k", "5,60").put("al", "").put("ax", "0-0").put("ay", "").put("i", "" + cacheCount)
                .put("j", "55").put("n", "1")
                .put("l", new JSONArray().put(new JSONObject("{\"a\":\"3\",\"b\":\"1\",\"c\":\"20\",\"d\":\"50\",\"e\":\"true\",\"f\":\"\",\"g\":\"\"}")));
    }

    /** Serves a config of these units, with the SSPs it turns off, and answers the server's encrypted reply. */
    public static String serve(Served served, String disabledSsp, JSONObject... units) throws Exception {
        JSONObject config = new JSONObject();
        // 34 fields, all "0" unless set below.
        for (String letter : letters(34)) config.put(letter, "0");
        JSONArray list = new JSONArray();
        for (JSONObject unit : units) list.put(unit);
        config.put("a", "1").put("b", list).put("e", "/1234/").put("ad", "/1234/").put("m", "").put("ab", "")
                .put("ae", "").put("aa", disabledSsp).put("ac", "").put("f", "").put("af", "5");
        served.file("crackle/config.json", config.toString().getBytes());
        // The reply comes back as the server encodes it, read whole; store() decrypts it.
        return new String(new java.net.URL(served.base + "user-module/v5/getAppIdAdUnitsMap").openStream().readAllBytes());
    }

    /** Decrypts and stores a server reply as the SDK does after fetching it. */
    public static void store(String answer) throws Exception {
        ApiRepository repository = new ApiRepository(RuntimeEnvironment.getApplication());
        // runBlocking drives the suspend call to its end on this thread, so the config is saved on
        // return.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repository.fetchAndSaveConfig(answer, continuation));
    }

    /** The serial names a, b, ..., z, aa, ab, ... of the first n fields. */
    private static List<String> letters(int n) {
        List<String> names = new ArrayList<>();
        // Two letters from index 26 on: 26 gives "aa", 27 "ab", 75 "bx". Correct only below 702,
        // where a third letter would be needed.
        for (int i = 0; i < n; i++) names.add(i < 26 ? String.valueOf((char) ('a' + i)) : "" + (char) ('a' + i / 26 - 1) + (char) ('a' + i % 26));
        return names;
    }
}
