// Stand-in for the Maticoo ad SDK (an ad service that can't be had): the ad flow's log, written to Android's log.
package com.vallania.sdk.base.common.logging;

import android.util.Log;

public class VallaniaLog {
    public enum AdLogEvent {
        CUSTOM,
        CUSTOM_WITH_THROWABLE
    }

    public static void log(AdLogEvent event, String message) {
        Log.d("Vallania", message);
    }

    public static void log(AdLogEvent event, String message, Throwable error) {
        Log.w("Vallania", message, error);
    }
}
