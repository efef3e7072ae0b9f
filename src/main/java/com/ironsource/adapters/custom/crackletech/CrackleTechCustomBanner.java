/*
 * Loads one banner per loadAd call through CrackleMediationAdView and relays its events to the
 * LevelPlay BannerAdListener. The load path refreshes AppInfo state and reads server parameters.
 * It then picks an ad size from the adaptive type or the requested ISBannerSize, wires the
 * listener, applies ad unit, floor price and test mode, and only then calls loadAd. The view is
 * kept in adView so destroyAd can free it.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleAd;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.core.AppInfo;
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener;

public class CrackleTechCustomBanner extends BaseBanner<CrackleTechCustomAdapter> {

  /**
   * Replaced on each load, so destroyAd only reaches the view from the most recent loadAd.
   */
  public CrackleMediationAdView adView;

  public CrackleTechCustomBanner(NetworkSettings networkSettings) {
    super(networkSettings);
  }

  @Override
  public void loadAd(AdData adData, Activity activity, ISBannerSize size, BannerAdListener listener) {
    try {
      AppInfo.INSTANCE.setCachedValue("2");
      CrackleMediationUtil.getInstance().setMediationData();

      CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);
      final String adaptiveBannerType = serverParams.getAdaptiveBannerType();

      adView = new CrackleMediationAdView(activity);
      // An adaptive type from the server parameters overrides the requested size and keeps only
      // its width: "anchored" with a 320-wide request yields AnchoredAdaptive(320). Any other
      // value, including the default "", falls through to the fixed-size mapping.
      switch (adaptiveBannerType) {
        case "large_anchored":
          adView.setAdSizes(new AdSize.LargeAnchoredAdaptive(size.toLevelPlayAdSize(activity.getApplicationContext()).getWidth()));
          break;
        case "anchored":
          adView.setAdSizes(new AdSize.AnchoredAdaptive(size.toLevelPlayAdSize(activity.getApplicationContext()).getWidth()));
          break;
        case "inline":
          adView.setAdSizes(new AdSize.InlineAdaptive(size.toLevelPlayAdSize(activity.getApplicationContext()).getWidth()));
          break;
        default:
          // Compares against the ISBannerSize constants by identity; every other size is sent as
          // its own width and height.
          if (size == ISBannerSize.BANNER) {
            adView.setAdSizes(AdSize.BANNER.INSTANCE);
          } else if (size == ISBannerSize.LARGE) {
            adView.setAdSizes(AdSize.LARGE.INSTANCE);
          } else if (size == ISBannerSize.RECTANGLE) {
            adView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
          } else {
            adView.setAdSizes(new AdSize.CUSTOM(size.getWidth(), size.getHeight()));
          }
      }


      adView.setListener(new CrackleNewAdViewAdListener() {
        @Override
        public void onAdClicked() {
          listener.onAdClicked();
        }

        @Override
        public void onAdImpression() {
          // One impression becomes two LevelPlay events, opened and then screen presented.
          listener.onAdOpened();
          listener.onAdScreenPresented();
        }

        @Override
        public void onAdLoaded(CrackleAd crackleAd) {
          try {
            // The ad's reported size is treated as dp and converted to pixels for centered layout
            // params; a throw here is reported and no load callback is sent.
            listener.onAdLoadSuccess(
                adView.getView(),
                new FrameLayout.LayoutParams(
                    dpToPx(activity.getApplicationContext(), crackleAd.getWidth()),
                    dpToPx(activity.getApplicationContext(), crackleAd.getHeight()),
                    Gravity.CENTER
                )
            );
          } catch (Throwable e) {
            AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
          }
        }

        @Override
        public void onAdFailedToLoad(final AdsError adError) {
          // Every load failure is reported as no fill, carrying the SDK's own code and message.
          listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adError.getCode(), adError.getMessage());
        }
      });

      try {
        final String adUnitId = (String) adData.getConfiguration().get("adUnitId");
        if (adUnitId != null) {
          adView.setAdUnit(adUnitId);
        }
        final String floorPrice = (String) adData.getConfiguration().get("floorPrice");
        if (floorPrice != null) {
          // The floor is an integer in hundredths, so "250" becomes 2.5. A non-integer string
          // throws and is reported, while an ad unit set just before stays set.
          adView.sfp(Integer.parseInt(floorPrice) / 100.0);
        }
      } catch (Throwable e) {
        AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
      }
      try {
        // Kept in its own try so that a bad floor does not stop test mode from being applied.
        if (Boolean.parseBoolean(serverParams.isTestAdEnabled())) {
          adView.enableTestAd();
        }
      } catch (Throwable e) {
        AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
      }
      adView.loadAd();
    } catch (Throwable e) {
      // A throw anywhere before loadAd is only reported, so the listener gets no result for that
      // load.
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }

  @Override
  public void destroyAd(AdData adData) {
    try {
      if (adView != null) {
        adView.destroy();
      }
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }


  /**
   * Truncates toward zero: 50 dp at density 2.75 is 137.5, which gives 137 px.
   */
  public final int dpToPx(Context context, int dp) {
    final float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density);
  }

}
