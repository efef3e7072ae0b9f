// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

/** Hears a full-screen ad being shown, seen, tapped and closed, or failing to show. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
