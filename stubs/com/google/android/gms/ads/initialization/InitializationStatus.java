// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.initialization;

/** That the SDK's start is done. */
public final class InitializationStatus {
}
