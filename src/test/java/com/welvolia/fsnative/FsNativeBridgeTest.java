package com.welvolia.fsnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unity.Printed;
import unity.Scripts;
import unity.Served;

/**
 * Drives FsNativeBridge with a recording listener proxy. Only the native-fill unit has a served
 * response.
 */
@RunWith(RobolectricTestRunner.class)
public class FsNativeBridgeTest {
    private static final String BRIDGE = "CallStatic com.welvolia.fsnative.FsNativeBridge ";

    @Rule public Served served = new Served();
    @Rule public Printed printed = new Printed();

    private final Scripts scripts = new Scripts();

    @Before
    public void start() throws Exception {
        // valueMicros, currencyCode and precisionType come back unchanged in onPaid.
        served.file("gma/native-fill.json", ("{\"headline\":\"Puzzle Quest\",\"body\":\"Match three.\","
                + "\"callToAction\":\"Install\",\"adSource\":\"AdMob Network\",\"valueMicros\":1500,\"currencyCode\":\"EUR\",\"precisionType\":3}").getBytes());
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
        scripts.run("fs = proxy com.welvolia.fsnative.FsNativeListener");
    }

    @Test
    public void loadFillsOrFails() throws Exception {
        scripts.run(BRIDGE + "load $act \"native-empty\" $fs");
        // A unit with no served file fails with code 3, "No fill.".
        assertTrue(printed.text().contains("FsNativeListener.onLoadFailed(3, No fill.)"));
        scripts.run(BRIDGE + "load $act \"native-fill\" $fs");
        assertTrue(printed.text().contains("FsNativeListener.onLoaded(AdMob Network)"));
    }

    @Test
    public void showNeedsALoadedAdThenShowsItWithACloseAfterTheCountdown() throws Exception {
        scripts.run(BRIDGE + "load $act \"native-empty\" $fs");
        scripts.run(BRIDGE + "show $act 1.5f");
        // Show before any fill fails with 1/no_ad; show while already showing fails with
        // 2/already_showing.
        assertTrue(printed.text().contains("FsNativeListener.onShowFailed(1, no_ad)"));
        scripts.run(BRIDGE + "load $act \"native-fill\" $fs");
        scripts.run(BRIDGE + "show $act 1.5f");
        assertTrue(printed.text().contains("FsNativeListener.onShown()"));
        assertTrue(printed.text().contains("FsNativeListener.onImpression()"));
        assertTrue(printed.text().contains("FsNativeListener.onPaid(1500, EUR, 3)"));
        scripts.run(BRIDGE + "show $act 1.5f");
        assertTrue(printed.text().contains("FsNativeListener.onShowFailed(2, already_showing)"));
        // The close button cannot be tapped until the 1.5 s countdown passes; after the 1500 ms
        // wait it can.
        assertFalse(Scripts.tap("✕"));
        assertTrue(Scripts.tap("Install"));
        Scripts.settle(300);
        assertTrue(printed.text().contains("FsNativeListener.onClicked()"));
        scripts.run("wait 1500");
        assertTrue(Scripts.tap("✕"));
        assertTrue(printed.text().contains("FsNativeListener.onCloseClicked()"));
    }

    @Test
    public void destroyRemovesTheAdAndItsListener() throws Exception {
        scripts.run(BRIDGE + "load $act \"native-fill\" $fs");
        scripts.run(BRIDGE + "show $act 0");
        scripts.run(BRIDGE + "destroy $act");
        assertFalse(Scripts.tap("Install"));
        // Split with -1 keeps a trailing empty piece, so the count is occurrences + 1. Equal
        // counts mean no new onShowFailed after destroy.
        int shown = printed.text().split("onShowFailed", -1).length;
        scripts.run(BRIDGE + "show $act 0");
        assertEquals("no listener hears a show after destroy", shown, printed.text().split("onShowFailed", -1).length);
    }
}
