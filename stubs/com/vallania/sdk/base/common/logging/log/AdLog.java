// Stand-in for the Maticoo ad SDK (an ad service that can't be had): its debug log, written to Android's log.
package com.vallania.sdk.base.common.logging.log;

import android.util.Log;

public class AdLog {
    private static final AdLog SINGLETON = new AdLog();

    public static AdLog getSingleton() {
        return SINGLETON;
    }

    public void LogD(String message) {
        Log.d("Maticoo", message);
    }
}
