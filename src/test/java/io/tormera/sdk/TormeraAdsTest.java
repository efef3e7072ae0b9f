package io.tormera.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

@RunWith(RobolectricTestRunner.class)
public class TormeraAdsTest {
    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void start() throws Exception {
        java.lang.reflect.Field provider = ComponentRegistry.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(null, null);
        TormeraAds.Companion.cleanup();
        served.file("tormera/manifest.json", "{\"meta\":{\"ttl\":600},\"ads\":[]}".getBytes());
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("ads = GetStatic io.tormera.sdk.TormeraAds Companion");
        scripts.run("init = proxy io.tormera.sdk.InitializationListener");
    }

    @Test
    public void initializeTakesAKeyOf16CharactersWithoutWhiteSpace() throws Exception {
        scripts.run("Call $ads initialize $act \"0123456789abcde\" $init");
        scripts.run("Call $ads initialize $act \"01234567 9abcdef\" $init");
        assertTrue(printed.text().contains("InitializationListener.onInitFailed(InitError(INVALID_API_KEY: invalid api key))"));
        scripts.run("Call $ads initialize $act \"0123456789abcdef\" $init");
        scripts.run("wait 2000");
        assertTrue(printed.text().contains("InitializationListener.onInitialized()"));
    }
}
