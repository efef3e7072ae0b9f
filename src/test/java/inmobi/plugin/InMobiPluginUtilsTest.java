package inmobi.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Scripts;

@RunWith(RobolectricTestRunner.class)
public class InMobiPluginUtilsTest {
    private final Scripts scripts = new Scripts();

    @Test
    public void theUnityActivityAndAnAdsMetaInfoAsJson() throws Exception {
        // getCurrentActivity must hand back the very activity that launch started.
        Object activity = Scripts.launch();
        assertEquals(activity, scripts.run("CallStatic inmobi.plugin.InMobiPluginUtils getCurrentActivity"));
        scripts.run("bid = new org.json.JSONObject \"{\\\"buyerPrice\\\":1.25}\"");
        scripts.run("info = new com.inmobi.ads.AdMetaInfo \"creative-42\" $bid 1.25 \"kw_1.25\"");
        scripts.run("map = CallStatic inmobi.plugin.InMobiPluginUtils metaInfoToMap $info");
        // The string is compared whole, so the map's key order is part of what is tested.
        assertEquals("{\"bidInfo\":{\"buyerPrice\":1.25},\"bid\":1.25,\"bidKeyword\":\"kw_1.25\",\"creativeId\":\"creative-42\"}",
                scripts.run("CallStatic inmobi.plugin.InMobiPluginUtils mapToJson $map"));
        // A null meta info gives an empty map, written as "{}".
        scripts.run("none = CallStatic inmobi.plugin.InMobiPluginUtils metaInfoToMap null");
        assertEquals("{}", scripts.run("CallStatic inmobi.plugin.InMobiPluginUtils mapToJson $none"));
    }
}
