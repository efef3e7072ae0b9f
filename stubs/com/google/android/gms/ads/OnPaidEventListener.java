// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

/** Hears what an impression earned. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
