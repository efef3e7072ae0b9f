/*
 * Loads a Maticoo banner for ironSource and relays its events to the ironSource BannerAdListener
 * through the nested SimpleBannerAdListener. loadAd builds one BannerAd with auto-refresh off,
 * stores it in adView, tags its extras with the mediation source and reports the load; destroyAd
 * releases the stored view. Each callback forwards to ironSource where a matching call exists,
 * then logs and reports an event of ad type 1. Most bodies are wrapped in a catch that drops
 * exceptions, so failures never reach ironSource.
 */
package com.ironsource.adapters.custom.maticoo;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.maticoo.sdk.ad.banner.BannerAd;
import com.maticoo.sdk.ad.banner.BannerAdOptions;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.log.AdLog;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

public class MaticooCustomBanner extends BaseBanner<MaticooCustomAdapter> {
    private static final String TAG = "IronsourceAdapter";

    public MaticooCustomBanner(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    private BannerAd adView;

    @Override
    public void loadAd(AdData adData, Activity activity, ISBannerSize isBannerSize,
                       BannerAdListener bannerAdListener) {

        try {
            // With a null adData or activity, the failure is sent as an internal error with code
            // -1 when a listener exists, and nothing else is done.
            if (adData == null || activity == null) {
                if (bannerAdListener != null) {
                    AdLog.getSingleton().LogD("[IronSource_Banner] loadAd, params error, adData = " + adData + "   activity = " + activity);
                    bannerAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, -1, "params is error");
                }
                return;
            }

            //get ironsource placementId
            String placementId = adData.getString(Constant.PLACEMENT_ID);
            AdLog.getSingleton().LogD("[IronSource_Banner] loadAd, placementId = " + placementId);

            // Closing is enabled only when the value is present and true; null or false leaves the
            // builder's default.
            Boolean closeAd = adData.getBoolean(Constant.PARAMS_CAN_CLOSE_AD);

            BannerAdOptions.Builder builder = new BannerAdOptions.Builder(placementId).setAutoRefresh(false);
            if (closeAd != null && closeAd) {
                builder.setCanCloseAd(true);
            }
            BannerAdOptions bannerAdOptions = builder.build();

            // The view is built with the application context rather than the activity passed in.
            adView = new BannerAd(activity.getApplicationContext(), bannerAdOptions);
            adView.setAdListener(new SimpleBannerAdListener(bannerAdListener));

            Map<String, Object> adExtraMap = new HashMap<>();
            // Marks the request as coming through the ironSource adapter by putting "ironsource"
            // under the "source" key.
            adExtraMap.put(Constant.KEY_AD_MEDIATION, Constant.ADAPTER_PLAT);
            adView.setLocalExtra(adExtraMap);

            adView.loadAd();
            VallaNiaAds.adapterEventReport("adapter_load", AdUtils.getAdTypeDes(1, placementId));
        } catch (Exception ignore) {

        }
    }

    @Override
    public void destroyAd(AdData adData) {

        try {
            // The view is destroyed before its listener is detached and the field cleared, so a
            // second destroyAd skips this block but still logs and reports.
            if (adView != null) {
                adView.destroy();
                adView.setAdListener(null);
                adView = null;
            }

            AdLog.getSingleton().LogD("[IronSource_Banner] destroyAd");
            VallaNiaAds.adapterEventReport("adapter_destroy", "");
        } catch (Exception ignore) {

        }
    }

    /**
     * Translates Maticoo banner callbacks into ironSource listener calls; callbacks still log and
     * report when no ironSource listener was given.
     */
    private static class SimpleBannerAdListener extends com.maticoo.sdk.ad.banner.BannerAdListener {
        private BannerAdListener ironSourceListener;

        public SimpleBannerAdListener(BannerAdListener listener) {
            this.ironSourceListener = listener;
        }

        @Override
        public void onBannerAdReady(MaticooIds ids, View view) {

            try {
                if (ironSourceListener != null) {
                    // The layout params copy the width and height of the view's own layout params,
                    // which must already be set.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height);
                    ironSourceListener.onAdLoadSuccess(view, layoutParams);
                }
                AdLog.getSingleton().LogD("[IronSource_Banner] onAdLoadSuccess, placementId = " + ids.getUnitId());
                String message = ironSourceListener == null ? " ironsourceLister is null" : "";
                VallaNiaAds.adapterEventReport("adapter_load_success", AdUtils.getAdTypeDes(1, ids.getUnitId(), message));
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onBannerAdFailed(MaticooIds ids, ComponentError error) {

            try {
                AdapterErrorType errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL;
                // Defaults give an internal error with code 20105 and an empty message when error
                // is null; a non-null error with code 20105 becomes no fill, and any other code
                // stays internal with its code and message.
                int errorCode = 20105;
                String msg = "";

                if (error != null && error.getErrorCode() == 20105) {
                    errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL;
                }

                if (error != null) {
                    errorCode = error.getErrorCode();
                    msg = error.getMessage();
                }

                if (ironSourceListener != null) {
                    ironSourceListener.onAdLoadFailed(errorType, errorCode, msg);
                }

                AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdFailed, placementId = " + ids.getUnitId() + "  error = " + error);
                String message = ironSourceListener == null ? " ironsourceLister is null" : "";
                VallaNiaAds.adapterEventReport("adapter_load_failed", AdUtils.getAdTypeDes(1, ids.getUnitId(), message));
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onBannerAdClicked(MaticooIds ids) {

            try {
                AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdClicked, placementId = " + ids.getUnitId());
                if (ironSourceListener != null) {
                    ironSourceListener.onAdClicked();
                }

                String message = ironSourceListener == null ? " ironsourceLister is null" : "";
                VallaNiaAds.adapterEventReport("adapter_click", AdUtils.getAdTypeDes(1, ids.getUnitId(), message));
            } catch (Exception ignore) {

            }
        }

        /**
         * Closing is only logged; nothing is sent to ironSource.
         */
        @Override
        public void onBannerAdClosed(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdClosed, placementId = " + ids.getUnitId());
        }

        @Override
        public void onBannerAdShow(MaticooIds ids) {

            try {
                if (ironSourceListener != null) {
                    // A Maticoo show event is reported to ironSource as onAdOpened.
                    ironSourceListener.onAdOpened();
                }

                AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdShow, placementId = " + ids.getUnitId());

                String message = ironSourceListener == null ? " maxLister is null" : "";
                VallaNiaAds.adapterEventReport("adapter_imp", AdUtils.getAdTypeDes(1, ids.getUnitId(), message));
            } catch (Exception ignore) {

            }
        }

        /**
         * A show failure is only logged and reported as an event; the ironSource listener is not
         * called.
         */
        @Override
        public void onBannerAdShowFailed(MaticooIds ids, ComponentError error) {

            try {
                AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdShowFailed, placementId = " + ids.getUnitId());
                VallaNiaAds.adapterEventReport("adapter_show_failed", AdUtils.getAdTypeDes(1, ids.getUnitId()));
            } catch (Exception ignore) {

            }
        }

        /**
         * This callback is not wrapped in a catch, so an exception here reaches the caller.
         */
        @Override
        public void onBannerAdLeaveApp(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Banner] onBannerAdLeaveApp, placementId = " + ids.getUnitId());
            if (ironSourceListener != null) {
                ironSourceListener.onAdLeftApplication();
            }
        }
    }
}
