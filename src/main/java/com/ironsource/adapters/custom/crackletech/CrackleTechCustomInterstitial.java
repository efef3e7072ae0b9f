/*
 * Loads and shows a full-screen ad through CrackleInterstitialAd, relaying its events to the
 * LevelPlay InterstitialAdListener. loadAd creates a new ad object in interstitialAd, which showAd
 * and isAdAvailable then use. The field is released and set to null on load failure, show failure,
 * dismissal and destroyAd. Failure and close callbacks are handed to SdkExecutors background
 * tasks; load success, impression, click and display are relayed on the thread that raised them.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.core.AppInfo;
import tech.jalvalor.core_sdk.core.SdkExecutors;
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener;

public class CrackleTechCustomInterstitial extends BaseInterstitial<CrackleTechCustomAdapter> {

  /**
   * Shared between loadAd, showAd, isAdAvailable and the ad callbacks; null before the first load
   * and after each release.
   */
  public CrackleInterstitialAd interstitialAd;

  public CrackleTechCustomInterstitial(NetworkSettings networkSettings) {
    super(networkSettings);
  }

  @Override
  public void loadAd(AdData adData, Context context, InterstitialAdListener listener) {
    try {
      AppInfo.INSTANCE.setCachedValue("2");
      CrackleMediationUtil.getInstance().setMediationData();

      final String adUnitId = (String) adData.getConfiguration().get("adUnitId");
      // A missing ad unit becomes "" rather than null, and the ad is still created and loaded with
      // it.
      final String adUnit = (adUnitId != null) ? adUnitId : "";

      CrackleMediationUtil.ServerParams serverParams = CrackleMediationUtil.getServerParams(adData);

      interstitialAd = new CrackleInterstitialAd(context, adUnit);
      interstitialAd.setListener(new CrackleNewAdListener() {
        @Override
        public void onAdLoaded(double price) {
          listener.onAdLoadSuccess();
        }

        @Override
        public void onAdFailedToLoad(AdsError adError) {
          // The failure callback is queued first and the ad is released right after; the lambda
          // keeps only listener and adError, so it does not need the released ad.
          SdkExecutors.INSTANCE.runBackgroundTask(() -> listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adError.getCode(), adError.getMessage()));
          if (interstitialAd != null) {
            interstitialAd.releaseInstance();
            interstitialAd = null;
          }
        }

        @Override
        public void onAdImpression() {
          // The impression maps to onAdOpened alone; onAdDisplayed sends the started and visible
          // events.
          listener.onAdOpened();
        }

        @Override
        public void onAdClicked() {
          listener.onAdClicked();
        }

        @Override
        public void onAdDisplayed() {
          listener.onAdStarted();
          listener.onAdVisible();
        }

        @Override
        public void onAdFailedToShow(AdsError adError) {
          SdkExecutors.INSTANCE.runBackgroundTask(() -> listener.onAdShowFailed(adError.getCode(), adError.getMessage()));
          if (interstitialAd != null) {
            interstitialAd.releaseInstance();
            interstitialAd = null;
          }
        }

        @Override
        public void onAdDismissed() {
          // Closed precedes ended inside one task, so the listener sees them in that order.
          SdkExecutors.INSTANCE.runBackgroundTask(() -> {
            listener.onAdClosed();
            listener.onAdEnded();
          });
          if (interstitialAd != null) {
            interstitialAd.releaseInstance();
            interstitialAd = null;
          }
        }

      });
      try {
        final String floorPrice = (String) adData.getConfiguration().get("floorPrice");
        if (floorPrice != null) {
          // Converts hundredths to units, so "120" gives 1.2; a non-integer throws and is
          // reported, and the load goes on without a floor.
          interstitialAd.sfp(Integer.parseInt(floorPrice) / 100.0);
        }
      } catch (Throwable e) {
        AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
      }
      try {
        if (Boolean.parseBoolean(serverParams.isTestAdEnabled())) {
          interstitialAd.enableTestAd();
        }
      } catch (Throwable e) {
        AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
      }
      interstitialAd.loadAd();
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }

  @Override
  public void showAd(AdData adData, Activity activity, InterstitialAdListener listener) {
    try {
      // The ad is shown only when it reports ready; otherwise the state is reported, and
      // onAdShowFailed gets code -1 on a background task.
      if (interstitialAd.isReady()) {
        interstitialAd.showAd(activity);
      } else {
        AppInfo.INSTANCE.reportSspException("Failed to show interstitial ad. Ad ready = " + interstitialAd.isReady(), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
        SdkExecutors.INSTANCE.runBackgroundTask(() -> listener.onAdShowFailed(-1, "Failed to show interstitial ad"));
      }
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }

  @Override
  public boolean isAdAvailable(AdData adData) {
    try {
      // After any release the field is null, so isReady throws; the catch reports it and the
      // method returns false.
      return interstitialAd.isReady();
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
    return false;
  }

  @Override
  public void destroyAd(AdData adData) {
    try {
      // The null check makes repeated destroy calls, or a destroy after a failure or dismissal, do
      // nothing.
      if (interstitialAd != null) {
        interstitialAd.releaseInstance();
        interstitialAd = null;
      }
    } catch (Throwable e) {
      AppInfo.INSTANCE.reportSspException(Log.getStackTraceString(e), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
    }
  }

}
