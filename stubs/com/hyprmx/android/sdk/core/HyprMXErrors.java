// Stand-in for the HyprMX SDK (an ad service that can't be had): called members only.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    NO_FILL,
    DISPLAY_ERROR
}
