package com.tormenex.superpowered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import unity.Scripts;

/**
 * Runs MusicPlay and the helper statics under a launched activity. Tempo is checked against a
 * generated click track.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Scripts scripts = new Scripts();

    @Before
    public void launch() throws Exception {
        Scripts.launch();
        scripts.run("act = GetStatic com.unity3d.player.UnityPlayer currentActivity");
    }

    @Test
    public void launcherStartsMusicPlayAndSetContextAnswers() throws Exception {
        assertTrue(scripts.run("GetStatic com.unity3d.player.UnityPlayer currentActivity") instanceof MusicPlay);
        assertEquals("SetContext", scripts.run("CallStatic com.tormenex.superpowered.MusicPlay SetContext $act"));
    }

    @Test
    public void bpmOfAClickTrackAndNoTempoForAMissingFile() throws Exception {
        File clicks = clickTrack(120);
        String[] bpm = ((String) scripts.run("CallStatic com.tormenex.superpowered.MusicPlay onSuperpoweredGetBPM \"" + clicks + "\"")).split("\\|");
        // The tempo may be 1 BPM off. A file that does not exist yields "0.0|0.0" rather than an
        // error.
        assertEquals(120, Float.parseFloat(bpm[0]), 1);
        assertEquals("0.0|0.0", scripts.run("CallStatic com.tormenex.superpowered.MusicPlay onSuperpoweredGetBPM \"" + new File(folder.getRoot(), "none.wav") + "\""));
    }

    @Test
    public void sdCardDirIsTheReadableStorageRoot() throws Exception {
        scripts.run("CallStatic com.tormenex.superpowered.MusicPlay SetContext $act");
        Context context = MusicPlay.instance.context;
        String root = (String) scripts.run("CallStatic com.LanvoBex.Helpers getSDCardDir");
        // The root ends with "/", so appending "Android/data/" forms the app's external files
        // path.
        assertTrue(context.getExternalFilesDirs(null)[0].getPath().startsWith(root + "Android/data/"));
        assertEquals(root, scripts.run("CallStatic com.tormenex.superpowered.MusicPlay onSuperpoweredSDCardDir"));
    }

    @Test
    public void deviceCountryFromSimThenNetworkThenLocale() throws Exception {
        scripts.run("CallStatic com.tormenex.superpowered.MusicPlay SetContext $act");
        Context context = MusicPlay.instance.context;
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The country comes from the SIM first, then the network, then the locale; an empty ISO
        // string counts as absent.
        telephony.setSimCountryIso("fr");
        telephony.setNetworkCountryIso("de");
        assertEquals("fr", scripts.run("CallStatic com.tormenex.superpowered.MusicPlay GetDeviceCountry"));
        telephony.setSimCountryIso("");
        assertEquals("de", scripts.run("CallStatic com.tormenex.superpowered.MusicPlay GetDeviceCountry"));
        telephony.setNetworkCountryIso("");
        assertEquals(context.getResources().getConfiguration().locale.getCountry(),
                scripts.run("CallStatic com.tormenex.superpowered.MusicPlay GetDeviceCountry"));
    }

    /** Ten seconds of 16-bit mono clicks at the given tempo. */
    private File clickTrack(int bpm) throws IOException {
        // 44100 × 10 = 441000 samples, i.e. 882000 data bytes at 2 bytes each.
        int rate = 44100, samples = rate * 10;
        File file = folder.newFile("clicks.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, and WAV fields are little-endian, hence every
            // reverseBytes. The RIFF size is 36 header bytes + 882000.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            // fmt chunk: size 16, PCM 1, one channel, the sample rate, a byte rate of 88200, block
            // align 2 and 16 bits.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            // At 120 BPM a beat is 44100 × 60 / 120 = 22050 samples, one click every half second.
            int beat = rate * 60 / bpm;
            for (int i = 0; i < samples; i++) {
                int t = i % beat;
                // Each click is a 20 ms (882-sample) 1 kHz tone decaying with a 5 ms time
                // constant. Its peak of under 20000 fits in a short.
                double click = t < rate / 50 ? 20000 * Math.sin(2 * Math.PI * 1000 * t / rate) * Math.exp(-t / (0.005 * rate)) : 0;
                out.writeShort(Short.reverseBytes((short) click));
            }
        }
        return file;
    }
}
