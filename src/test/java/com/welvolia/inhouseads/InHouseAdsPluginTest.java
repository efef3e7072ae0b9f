package com.welvolia.inhouseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import backend.Backend;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/**
 * Drives the static InHouseAdsPlugin. Its events arrive as UnitySendMessage LogEvent calls, and
 * backend posts appear in printed text.
 */
@RunWith(RobolectricTestRunner.class)
public class InHouseAdsPluginTest {
    private static final String PLUGIN = "CallStatic com.welvolia.inhouseads.InHouseAdsPlugin ";

    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();
    private String base;

    @Before
    public void start() throws Exception {
        // The plugin keeps a static instance, so it is cleared to keep a plugin from an earlier
        // test out of this one.
        InHouseAdsPlugin.s_instance = null;
        base = served.base;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        served.file("image.png", png.toByteArray());
        served.file("icon.png", png.toByteArray());
        served.file("video.mp4", mp4(3000));
        Scripts.launch();
        // Registering this package makes the first config app count as installed, so the other app
        // is picked.
        shadowOf(Scripts.top().getPackageManager()).addPackage("com.other.installed");
    }

    /** A config of two apps; the first is installed on the device. */
    private void config(String name, String extra, String variant) throws IOException {
        // extra is spliced in raw before cross_items and must end with a comma; variant is
        // appended inside the variant and must start with one.
        String json = "{\"time_wait_video\":0.2," + extra + "\"cross_items\":["
                + "{\"app_name\":\"Installed\",\"bundle_id\":\"com.other.installed\",\"variants\":[{\"app_link\":\"market://details?id=com.other.installed\"}]},"
                + "{\"app_name\":\"Puzzle\",\"bundle_id\":\"com.other.puzzle\",\"variants\":[{\"app_link\":\"market://details?id=com.other.puzzle\","
                + "\"image_link\":\"" + base + "image.png\",\"icon_link\":\"" + base + "icon.png\",\"close_location\":\"top\"" + variant + "}]}]}";
        served.file(name, json.getBytes());
    }

    private Object activate(String adsId, String config) throws Exception {
        // All activation fields travel in one ';'-separated string; the config URL is base +
        // config.
        return scripts.run(PLUGIN + "ActiveUnity \"" + adsId + ";com.tormenex.superpowered;2.5;MusicPlay;" + base + config + ";true\"");
    }

    private boolean logged(String event) {
        return printed.text().contains("UnitySendMessage(InHouseCrossPromotion, LogEvent, " + event + ")");
    }

    @Test
    public void activeUnityLoadsTheConfigPicksTheAppNotInstalledAndCachesItsMedia() throws Exception {
        config("config.json", "", ",\"video_link\":\"" + base + "video.mp4\"");
        assertEquals(1, activate("ad12345678", "config.json"));
        for (String step : new String[] {"CRInhouse_Step1_LoadingConfigStart", "CRInhouse_Step2_LoadingConfigSuccess", "CR_InHouse_AllCountry",
                "CRInhouse_Step5_ProcessInHouseConfigFinish", "CRInhouse_Step7_PreloadData", "CRInhouse_Step8_LoadedImage",
                "CRInhouse_Step8_LoadedVideo", "CRInhouse_Step8_LoadedIcon"}) {
            assertTrue(step, logged(step));
        }
        // Media is cached under AmaCP by file name, except the video, which is always stored as
        // ama_cp_video.
        File cache = new File(Scripts.top().getFilesDir(), "AmaCP");
        assertTrue(new File(cache, "image.png").isFile() && new File(cache, "icon.png").isFile() && new File(cache, "ama_cp_video").isFile());
        scripts.run(PLUGIN + "ShowAds");
        assertTrue(logged("CRInhouse_Impression;link@market://details?id=com.other.puzzle,index_update@0"));
    }

    @Test
    public void regionAllowsOnlyTheListedCountries() throws Exception {
        // The region "fr,de" rejects the default backend country US before Step4. The country is
        // restored in finally so later tests still see US.
        config("eu.json", "\"region\":\"fr,de\",", "");
        activate("ad12345678", "eu.json");
        assertTrue(logged("CR_InHouse_CountryNotShow;country@US"));
        assertFalse(logged("CRInhouse_Step4_ProcessInHouseConfig"));
        Backend.setCountry("DE");
        try {
            activate("ad12345678", "eu.json");
        } finally {
            Backend.setCountry("US");
        }
        assertTrue(logged("CR_InHouse_CountryCanShow;country@DE"));
        assertTrue(logged("CRInhouse_Step8_LoadedImage"));
    }

    @Test
    public void badInputEndsQuietly() throws Exception {
        served.file("broken.json", "{\"cross_items\": [".getBytes());
        // A string with only two fields still returns 1 but never starts loading a config.
        assertEquals(1, scripts.run(PLUGIN + "ActiveUnity \"ad12345678;com.tormenex.superpowered\""));
        assertFalse(logged("CRInhouse_Step1_LoadingConfigStart"));
        activate("ad12345678", "missing.json");
        activate("ad12345678", "broken.json");
        // Missing and malformed configs both start loading, never succeed and throw nothing.
        assertTrue(logged("CRInhouse_Step1_LoadingConfigStart"));
        assertFalse(logged("CRInhouse_Step2_LoadingConfigSuccess"));
    }

    @Test
    public void theAdsIdRollsAgainstRollOutOnceAndKeepsItsLot() throws Exception {
        config("half.json", "\"roll_out\":50,", "");
        // With roll_out 50 this ads id is not used. Even after s_instance is cleared, a second id
        // keeps that outcome, so the lot outlives the instance.
        activate("ad-7-3-x", "half.json");
        assertFalse(logged("CRInhouse_Step5_ProcessInHouseConfigFinish"));
        scripts.run(PLUGIN + "ShowAds");
        assertTrue(logged("CRInHouseNotUse"));
        InHouseAdsPlugin.s_instance = null;
        activate("ad-1-2-x", "half.json");
        assertFalse("the lot drawn first is kept", logged("CRInhouse_Step5_ProcessInHouseConfigFinish"));
    }

    @Test
    public void settersReachTheBackendPosts() throws Exception {
        config("config.json", "", "");
        // The setters post to the backend, so a context is set first. SetAdsId posts addInstalled
        // with the bundle id set before it.
        InHouseAdsPlugin.setContext(Scripts.top());
        scripts.run(PLUGIN + "SetCurrentBundleId \"com.tormenex.other\"");
        scripts.run(PLUGIN + "SetCurrentAppName \"Other\"");
        scripts.run(PLUGIN + "SetCurrentVersion \"3.1\"");
        scripts.run(PLUGIN + "SetLog false");
        scripts.run(PLUGIN + "SetAdsId \"ad55555555\"");
        assertTrue(printed.text().contains("backend: POST /addInstalled data={\"adsID\":\"ad55555555\",\"bundleID\":\"com.tormenex.other\",\"OS\":\"android\"}"));
        scripts.run(PLUGIN + "InitialAds \"" + base + "config.json\"");
        scripts.run(PLUGIN + "ShowAds");
        assertTrue(printed.text().contains("\"from\":{\"bundleID\":\"com.tormenex.other\",\"info\":{\"OS\":\"android\",\"version\":\"3.1\",\"appName\":\"Other\""));
    }

    @Test
    public void showAdsOpensTheCreativeWhoseTapOpensTheStoreAndCloses() throws Exception {
        config("config.json", "", ",\"video_link\":\"" + base + "video.mp4\"");
        activate("ad12345678", "config.json");
        scripts.run(PLUGIN + "ShowAds");
        Activity ad = Scripts.top();
        assertTrue(ad instanceof InHouseAdsActivity);
        // A show posts an interaction of type 0 naming the ad type; the tap posts type 1.
        assertTrue(printed.text().contains("backend: POST /addInteraction data={\"adsID\":\"ad12345678\",\"interact\":{\"type\":0,\"detail\":{\"adsType\":\"video\"}}"));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.player_view).getVisibility());
        // With close_location "top", buttonClose1 shows and buttonClose2 stays invisible.
        // performClick on the invisible one still closes the ad.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.buttonClose1).getVisibility());
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.buttonClose2).getVisibility());
        ad.findViewById(R.id.background).performClick();
        Scripts.settle(300);
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=market:"));
        assertTrue(printed.text().contains("\"interact\":{\"type\":1,"));
        assertTrue(ad.isDestroyed());
        assertFalse(Scripts.top() instanceof InHouseAdsActivity);
    }

    @Test
    public void eitherCloseButtonClosesAndCapsHoldTheNextSessionBack() throws Exception {
        // caps 1 per hour: after one shown ad, a new activation within the hour never reaches
        // Step5, so the count stays the same.
        config("config.json", "\"caps\":1,\"caps_type\":\"hours\",", "");
        activate("ad12345678", "config.json");
        scripts.run(PLUGIN + "ShowAds");
        Activity ad = Scripts.top();
        ad.findViewById(R.id.buttonClose2).performClick();
        Scripts.settle(300);
        assertTrue(logged("CRInhouse_Closed;link@market://details?id=com.other.puzzle,index_update@0"));
        assertTrue(ad.isDestroyed());
        InHouseAdsPlugin.s_instance = null;
        int finished = printed.text().split("CRInhouse_Step5_ProcessInHouseConfigFinish", -1).length;
        activate("ad12345678", "config.json");
        assertEquals(finished, printed.text().split("CRInhouse_Step5_ProcessInHouseConfigFinish", -1).length);
    }

    @Test
    public void theNextAdInOneSessionCarriesOnlyItsOwnMedia() throws Exception {
        // Same bytes under another name, so the cached file name tells the two items apart.
        served.file("image2.png", Files.readAllBytes(new File(served.folder.getRoot(), "image.png").toPath()));
        // In a loop config, each new activation moves on to the next item. The second item has no
        // video.
        served.file("loop.json", ("{\"type\":\"loop\",\"time_wait_video\":0.2,\"cross_items\":["
                + "{\"app_name\":\"Puzzle\",\"bundle_id\":\"com.other.puzzle\",\"variants\":[{\"app_link\":\"market://details?id=com.other.puzzle\","
                + "\"image_link\":\"" + base + "image.png\",\"icon_link\":\"" + base + "icon.png\",\"video_link\":\"" + base + "video.mp4\"}]},"
                + "{\"app_name\":\"Drums\",\"bundle_id\":\"com.other.drums\",\"variants\":[{\"app_link\":\"market://details?id=com.other.drums\","
                + "\"image_link\":\"" + base + "image2.png\",\"icon_link\":\"" + base + "icon.png\"}]}]}").getBytes());
        activate("ad12345678", "loop.json");
        scripts.run(PLUGIN + "ShowAds");
        Scripts.top().findViewById(R.id.buttonClose1).performClick();
        Scripts.settle(300);
        activate("ad12345678", "loop.json");
        scripts.run(PLUGIN + "ShowAds");
        Activity second = Scripts.top();
        // Split with -1 keeps the empty video field. The fields are store link, video path and
        // image path.
        String[] data = second.getIntent().getStringExtra("data").split(";", -1);
        assertEquals("market://details?id=com.other.drums", data[0]);
        assertEquals("", data[1]);
        assertTrue(data[2].endsWith("AmaCP/image2.png"));
        Scripts.settle(500);
        // With no video path, the player stays invisible.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void aStreamingVariantWithoutVideoShowsAsImage() throws Exception {
        // A streaming variant with no video_link caches no video and shows as an image ad.
        config("config.json", "", ",\"loading_type\":\"streaming\"");
        activate("ad12345678", "config.json");
        assertFalse(logged("CRInhouse_Step8_LoadedVideo"));
        scripts.run(PLUGIN + "ShowAds");
        assertTrue(logged("CRInHouse_ShowAdsTypeImage"));
    }

    @Test
    public void anEmptyDownloadIsNoCachedImage() throws Exception {
        config("config.json", "", "");
        // An empty download leaves no cached image, while the icon still loads.
        served.file("image.png", new byte[0]);
        activate("ad12345678", "config.json");
        assertTrue(logged("CRInhouse_Step8_LoadedIcon"));
        assertFalse(logged("CRInhouse_Step8_LoadedImage"));
        assertFalse(new File(Scripts.top().getFilesDir(), "AmaCP/image.png").exists());
    }

    @Test
    public void installedAndMissingPackagesAndUrls() throws Exception {
        // Even with no config served, activation leaves the package and URL checks usable.
        activate("ad12345678", "none.json");
        assertEquals(true, scripts.run(PLUGIN + "hasBundleID \"com.other.installed\""));
        assertEquals(false, scripts.run(PLUGIN + "hasBundleID \"com.other.missing\""));
        assertEquals(true, scripts.run(PLUGIN + "openUrl \"https://example.com/app\""));
        assertTrue(printed.text().contains("startActivity: Intent { act=android.intent.action.VIEW dat=https://example.com/"));
    }

    @Test
    public void testCountersRiseByTwo() throws Exception {
        // Each call raises the counter by 2.
        int before = (int) scripts.run("CallStatic com.welvolia.inhouseads.Test test");
        assertEquals(before + 2, scripts.run("CallStatic com.welvolia.inhouseads.Test test"));
        Object test = scripts.run("CallStatic com.welvolia.inhouseads.Test getInstance");
        int second = ((com.welvolia.inhouseads.Test) test).test2;
        assertEquals(second + 2, ((com.welvolia.inhouseads.Test) test).test2());
    }

    /** An MP4 file with a movie header of the given duration and nothing to decode. */
    private static byte[] mp4(int durationMs) {
        // A 16-byte ftyp box plus a 116-byte moov box whose mvhd fills the remaining 108 bytes;
        // unwritten fields stay zero.
        ByteBuffer b = ByteBuffer.allocate(16 + 16 + 100);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        b.putInt(16 + 100).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        // After version/flags and two zero times comes timescale 1000, so the duration is in
        // milliseconds: 3000 → 3 s.
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
        return b.array();
    }
}
