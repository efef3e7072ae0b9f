// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    /** A device whose smallest width is 600 dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
