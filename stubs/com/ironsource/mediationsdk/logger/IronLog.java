// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): its adapters' log, written
// to Android's log under the tag "IronSource" with the calling method's name.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    ADAPTER_API,
    ADAPTER_CALLBACK,
    INTERNAL;

    public void verbose() {
        verbose("");
    }

    public void verbose(String message) {
        Log.v("IronSource", line(message));
    }

    public void error(String message) {
        Log.e("IronSource", line(message));
    }

    private String line(String message) {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String type = caller.getClassName();
        return name() + " " + type.substring(type.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ": " + message;
    }
}
