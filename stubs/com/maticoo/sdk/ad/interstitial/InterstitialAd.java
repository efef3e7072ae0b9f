// Stand-in for the Maticoo ad SDK (an ad service that can't be had): interstitials by placement id, each loaded from
// the servers and shown with its end card (see AdFlow).
package com.maticoo.sdk.ad.interstitial;

import com.vallania.sdk.flow.executor.AdFlow;
import com.vallania.sdk.flow.model.ComponentError;
import java.util.Map;

public final class InterstitialAd {
    private InterstitialAd() {
    }

    public static void setAdListener(String placementId, InterstitialAdListener listener) {
        AdFlow.of(placementId, false).listener = listener == null ? null : (event, ids, detail) -> {
            switch (event) {
                case "loaded": listener.onAdLoadSuccess(ids); break;
                case "load_failed": listener.onAdLoadFailed(ids, (ComponentError) detail); break;
                case "shown": listener.onAdDisplayed(ids); break;
                case "show_failed": listener.onAdDisplayFailed(ids, (ComponentError) detail); break;
                case "clicked": listener.onAdClicked(ids); break;
                case "closed": listener.onAdClosed(ids); break;
            }
        };
    }

    public static void loadAd(String placementId, Map<String, Object> extras) {
        AdFlow.of(placementId, false).load(extras);
    }

    public static boolean isReady(String placementId) {
        return AdFlow.of(placementId, false).isReady();
    }

    public static void showAd(String placementId) {
        AdFlow.of(placementId, false).show();
    }

    public static void destroy(String placementId) {
        AdFlow.destroy(placementId, false);
    }
}
