package com.LanvoBex;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Helpers {

    // Regular Expression
    // we don't need to construct this pattern
    // every time
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * Joins the readable storage roots with "|", for example
     * "/storage/emulated/0/|/storage/ABCD-1234". Returns "" when no path is readable.
     */
    public static String getSDCardDir() {
        //Collect the paths of all external storage directories, as we support multiple storage devices
        String[] paths = Helpers.getStorageDirectories(UnityPlayer.currentActivity);
        String validPathforSDCard = "";
        //Loop through the paths we just retrieved for external storages
        for (int i = 0; i< paths.length; i++) {
            //Only readable paths are added, joined by "|"
            if (new File(paths[i]).canRead()) {
                if(validPathforSDCard != ""){
                  validPathforSDCard = validPathforSDCard + "|" + paths[i];
                }
                else{
                  validPathforSDCard = validPathforSDCard + paths[i];
                }

            }
        }

        return validPathforSDCard;
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static String[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> availableDirectoriesSet = new HashSet<>();

        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by
        // ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
       if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.

          // get all possible external storage locations from this context
            File[] storageDirectories = context.getExternalFilesDirs(null);

            for (File dir : storageDirectories) {
              // getExternalFilesDirs can hold null entries for volumes that are not currently
              // available, so those are skipped.
              if (dir != null) {
                String file_path = dir.getAbsolutePath();
                // Keeps the volume root in front of the app folder, so
                // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0/",
                // with the trailing slash kept.
                availableDirectoriesSet.add(file_path.substring(0, file_path.indexOf("Android/data")));
              }
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String rawUserId;
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            final String[] folders = DIR_SEPARATOR.split(path);
            // On multi-user devices the primary path ends in a numeric user id, for example
            // "/storage/emulated/0" gives "0".
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                // This only tests whether the segment parses as an integer; the parsed value is
                // discarded.
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            rawUserId = isDigit ? lastFolder : "";
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                // For example, a target of "/storage/emulated" and user "0" give
                // "/storage/emulated/0".
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // Because the set ignores duplicates, a secondary path that matches one already added
            // appears only once.
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }

        // The result comes from a HashSet, so the order of paths is not defined and can differ
        // between runs.
        return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
    }


    /**
     * This method returns a hardcoded dictionary of possible sd-card paths
     *
     * @return paths to all possible sd-cards in the system
     */
    private static String[] getPhysicalPaths() {
        return new String[] {
                "/mnt/sdcard-ext",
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
}
