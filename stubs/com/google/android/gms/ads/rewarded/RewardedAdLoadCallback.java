// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/** Hears a rewarded ad's load. */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
