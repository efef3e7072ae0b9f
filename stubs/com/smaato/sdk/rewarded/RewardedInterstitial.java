// Stand-in for the Smaato SDK (an ad service that can't be had): called members only.
package com.smaato.sdk.rewarded;

import android.os.Handler;
import android.os.Looper;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.ad.AdRequestParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an ad space's rewarded ad from the request's ad response (a bid): a JSON object whose "title" is the
 * creative's text. Without title it is NO_AD_AVAILABLE, not JSON INVALID_REQUEST, and before the SDK is
 * initialized INTERNAL_ERROR. Answers on the main thread.
 */
public class RewardedInterstitial {
    public static void loadAd(String adSpaceId, EventListener listener, AdRequestParams params) {
        RewardedError error = null;
        RewardedInterstitialAd ad = null;
        try {
            JSONObject response = new JSONObject(params.getAdResponse());
            if (SmaatoSdk.application() == null) error = RewardedError.INTERNAL_ERROR;
            else if (response.optString("title").isEmpty()) error = RewardedError.NO_AD_AVAILABLE;
            else ad = new RewardedInterstitialAd(response.getString("title"), listener);
        } catch (JSONException e) {
            error = RewardedError.INVALID_REQUEST;
        }
        RewardedInterstitialAd loaded = ad;
        RewardedRequestError failure = error == null ? null : new RewardedRequestError(error, adSpaceId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded != null) listener.onAdLoaded(loaded);
            else listener.onAdFailedToLoad(failure);
        });
    }
}
