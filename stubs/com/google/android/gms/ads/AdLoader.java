// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

/** Loads the ad of one ad unit as a native ad or as a banner of one of the sizes asked for, as the loader takes. */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onNativeAd;
    private final OnAdManagerAdViewLoadedListener onBanner;
    private final List<AdSize> bannerSizes;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        onNativeAd = builder.onNativeAd;
        onBanner = builder.onBanner;
        bannerSizes = builder.bannerSizes;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        List<String> formats = new ArrayList<>();
        if (onNativeAd != null) formats.add("native");
        if (onBanner != null) formats.add("banner");
        AdServer.request(adUnitId, request, formats, new AdServer.Answer() {
            @Override
            public void onAd(JSONObject ad, Drawable icon, Drawable image) {
                if (ad.optString("format", "native").equals("native")) {
                    onNativeAd.onNativeAdLoaded(new NativeAd(context, ad, icon, image, adListener));
                } else {
                    AdSize size = fit(ad);
                    if (size == null) {
                        adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdServer.responseInfo(ad)));
                        return;
                    }
                    onBanner.onAdManagerAdViewLoaded(new AdManagerAdView(context, ad, image, size, adListener));
                }
                adListener.onAdLoaded();
            }

            @Override
            public void onError(LoadAdError error) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    /** The banner's size: its own if it fits in a size asked for, else none; without one, the first size asked for. */
    private AdSize fit(JSONObject ad) {
        if (!ad.has("width") || !ad.has("height")) return bannerSizes.isEmpty() ? null : bannerSizes.get(0);
        AdSize own = new AdSize(ad.optInt("width"), ad.optInt("height"));
        for (AdSize size : bannerSizes) {
            if (size.getWidth() >= own.getWidth() && size.getHeight() >= own.getHeight()) return own;
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAd;
        private OnAdManagerAdViewLoadedListener onBanner;
        private List<AdSize> bannerSizes = new ArrayList<>();
        private AdListener adListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onNativeAd = listener;
            return this;
        }

        /** Takes a banner of one of the given sizes. */
        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            onBanner = listener;
            bannerSizes = Arrays.asList(sizes);
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped here; Google Mobile Ads applies them to native ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
