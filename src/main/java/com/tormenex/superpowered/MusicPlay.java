/*
 * Exposes static helpers to a Unity host: BPM detection through a native library, discovery of
 * readable storage roots, and the device's country code. SetContext must run before the storage
 * and country helpers, because they read the Context from the shared static instance. Storage
 * discovery gathers candidate roots from environment variables, per-app external directories or a
 * fixed path list into a set. onSuperpoweredSDCardDir then keeps the readable ones. Every result
 * is returned as a string so the Unity side can parse it.
 */
package com.tormenex.superpowered;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class MusicPlay extends UnityPlayerActivity
{
    public static MusicPlay instance;
	public Context context;
    
    // Returns with the BPMs of the supplied music file.
    private static native float[] GetBPM(String path);
	
    static {
        // Runs once when the class loads, so the native GetBPM is bound before any call reaches
        // it.
        System.loadLibrary("SuperpoweredPlay");
    }

    static int samplerate = 44100, buffersize = 512;

	public static String SetContext(Context con) {
        // The instance only carries the context; later calls replace the context but reuse the
        // same object.
        if(instance == null) instance = new MusicPlay();
		instance.context = con;
		return "SetContext";
    }

	// wrapping the bpm-detection call from Unity
	public static String onSuperpoweredGetBPM(String path) {
		float[] bpm = GetBPM(path);
		// Only the first two values are returned, joined by "|": {120.0, 0.5} becomes "120.0|0.5".
		// GetBPM must therefore return at least two entries.
		return bpm[0]+"|"+bpm[1];
	}

	public static String onSuperpoweredSDCardDir() {
		// Roots come from a HashSet, so their order in the joined result is not fixed.
		String sdCardDirArray[] = getStorageDirectories(instance.context);
		String sdCardDir = "";
		for(int i = 0; i < sdCardDirArray.length; i++) {
			File dir = new File(sdCardDirArray[i]);
			// Unreadable roots are dropped, and the readable ones are joined with "|" between
			// them.
			if(dir.canRead()) {
				if(sdCardDir != "")
					sdCardDir = sdCardDir + "|" + sdCardDirArray[i];
				else
					sdCardDir = sdCardDir + sdCardDirArray[i];
			}
		}

		return sdCardDir;
	}

	/**
	 * Returns all available SD-Cards in the system (include emulated)
	 */
	public static String[] getStorageDirectories(Context context) {
		// Final set of paths
		final Set<String> availableDirectoriesSet = new HashSet<>();
		// Primary physical SD-CARD (not emulated)
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		// All Secondary SD-CARDs (all exclude primary) separated by ":"
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		// Primary emulated SD-CARD
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		// The EMULATED_STORAGE_TARGET variable decides which branch runs; its presence means
		// storage is emulated.
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				File[] possible_paths = context.getExternalFilesDirs(null);
				for(File f : possible_paths) {
					if (f != null) {
						final String extstorage = f.getAbsolutePath();
						int pos = extstorage.indexOf("Android/data");
						// Cuts the app-specific path back to its storage root:
						// "/storage/emulated/0/Android/data/pkg/files" yields
						// "/storage/emulated/0/".
						availableDirectoriesSet.add( extstorage.substring(0, pos) );
					}
				}
			} else if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				availableDirectoriesSet.addAll( Arrays.asList(getPhysicalPaths()) );
			} else {
				availableDirectoriesSet.add(rawExternalStorage);
			}
		} else {
			// Device has emulated storage
			String userNum = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] dirs = DIR_SEPARATOR.split( path );
				// A numeric last segment is the user id: "/storage/emulated/0" gives "0", which is
				// appended to the emulated target path.
				String dir = dirs[dirs.length-1];
				boolean b = true;
				try {
					Integer.valueOf( dir );
				} catch (NumberFormatException ex) {
					b = false;
				}
				if (b) userNum = dir;
			}
			if (TextUtils.isEmpty(userNum)) {
				availableDirectoriesSet.add(rawEmulatedStorageTarget);
			} else {
				availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + userNum);
			}
		}
		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs split into array
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			// Adding to the set removes duplicates of roots already found above.
			Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
		}
		String[] retval = new String[availableDirectoriesSet.size()];
		return availableDirectoriesSet.toArray(retval);
	}

	private static String[] getPhysicalPaths()
	{
		return new String[] {"/mnt/sdcard-ext",
			 "/mnt/sdcard",
			 "/mnt/sd",
			 "/mnt/sdcard/sd",
			 "/mnt/sdcard/external_sd",
			 "/mnt/external_sd",
			 "/mnt/extsdcard",
			 "/mnt/media_rw/sdcard1",
			 "/mnt/emmc",
			 "/storage",
			 "/storage/sdcard0",
			 "/storage/sdcard1",
			 "/storage/extsdcard",
			 "/storage/sdcard0/external_sdcard",
			 "/storage/external_SD",
			 "/storage/ext_sd",
			 "/storage/removable/sdcard1",
			 "/storage/microsd",
			 "/data/sdext",
			 "/data/sdext2",
			 "/data/sdext3",
			 "/data/sdext4",
			 "/sdcard",
			 "/sdcard1",
			 "/sdcard2",
			 "/sdcard-ext",
			 "/sdcard/external_sd",
			 "/sdcard/sd",
			 "/sd",
			 "/removable/microsd"
			};
	}

	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	public static String GetDeviceCountry() {
		TelephonyManager telephonyManager = (TelephonyManager)instance.context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager


				.getSimCountryIso();
		// Falls back from SIM country to network country to the locale's country, so the result
		// can still be empty if all three are blank.
		if(TextUtils.isEmpty(countryCode)) {
			countryCode = telephonyManager.getNetworkCountryIso();
		}
		if(TextUtils.isEmpty(countryCode)) {
			countryCode = instance.context.getResources().getConfiguration().locale.getCountry();
		}
		return countryCode;
	}
}
