// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.sdk;

import android.content.Context;

/** The SDK instance that MAX ads are made with. */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }
}
