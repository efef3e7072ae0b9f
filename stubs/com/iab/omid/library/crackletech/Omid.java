// Stand-in for the IAB Open Measurement SDK (can't be had here), as the Crackle RTB SDK bundles it: called members
// only. activate turns measurement on for the process; sessions can be made only once it is on.
package com.iab.omid.library.crackletech;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {}

    public static void activate(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static String getVersion() {
        return "1.5.2-crackletech";
    }
}
