/*
 * Bridges the mediation SDK's interstitial adapter calls to the static Maticoo InterstitialAd API,
 * addressing each ad only by the "placement_id" string read from AdData. loadAd and showAd each
 * register a SimpleInterstitialAdListener for the placement and then start the load or show.
 * Maticoo later calls that wrapper, which logs, reports an adapter event through VallaNiaAds and
 * forwards to the mediation listener. isAdAvailable and destroyAd query or release the placement's
 * ad directly, and the wrapper also destroys it once the ad closes.
 */
package com.ironsource.adapters.custom.maticoo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.maticoo.sdk.ad.interstitial.InterstitialAd;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.log.AdLog;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

public class MaticooCustomInterstitial extends BaseInterstitial<MaticooCustomAdapter> {

    private static final String TAG = "IronsourceAdapter";

    public MaticooCustomInterstitial(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    @Override
    public void loadAd(AdData adData, Context context, InterstitialAdListener interstitialAdListener) {
        // Every method reads the same "placement_id" key and passes it to InterstitialAd
        // unchanged, so load, show, readiness and destroy for one ad only line up when the AdData
        // carries the same id each time.
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] loadAd, placementId = " + placementID);
        // adapter_load is reported before the listener is set or the load starts, so it is sent
        // even when the load later fails.
        VallaNiaAds.adapterEventReport("adapter_load", AdUtils.getAdTypeDes(2, placementID));

        // With a null listener no wrapper is registered here, but the load below still runs.
        if (interstitialAdListener != null) {
            InterstitialAd.setAdListener(placementID, new SimpleInterstitialAdListener(interstitialAdListener));
        }
        // The request is tagged with source "ironsource", and putMutedConfig adds the muted
        // setting from adData before the map reaches loadAd.
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("source", "ironsource");
        AdUtils.putMutedConfig(adData, extraParams);
        InterstitialAd.loadAd(placementID, extraParams);
    }

    @Override
    public void showAd(AdData adData, Activity activity, InterstitialAdListener interstitialAdListener) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] showAd, placementId = " + placementID);
        VallaNiaAds.adapterEventReport("adapter_show", AdUtils.getAdTypeDes(2, placementID));

        // A new wrapper around the show-time listener is registered before showAd, so display,
        // click and close callbacks can be forwarded to the listener passed to this call rather
        // than the one given to loadAd.
        if (interstitialAdListener != null) {
            InterstitialAd.setAdListener(placementID, new SimpleInterstitialAdListener(interstitialAdListener));
        }
        InterstitialAd.showAd(placementID);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        String placementID = adData.getString("placement_id");
        // Readiness comes straight from InterstitialAd.isReady; this class keeps no state of its
        // own about loaded ads.
        boolean isReady = InterstitialAd.isReady(placementID);
        AdLog.getSingleton().LogD("[IronSource_Interstitial] isAdAvailable, placementId = " + placementID + "  isReady = " + isReady);
        return isReady;
    }

    @Override
    public void destroyAd(AdData adData) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Interstitial] destroyAd, placementId = " + placementID);
        // A null or empty placement id turns destroyAd into a no-op instead of calling
        // InterstitialAd.destroy.
        if (!TextUtils.isEmpty(placementID)) {
            InterstitialAd.destroy(placementID);
        }
    }

    /**
     * Each handler calls the superclass version first, then logs, usually reports an adapter
     * event, and forwards inside a try block whose catch drops any Throwable, so an exception
     * thrown by the mediation listener does not escape into the Maticoo callback.
     */
    private static class SimpleInterstitialAdListener extends com.maticoo.sdk.ad.interstitial.InterstitialAdListener {
        /**
         * May be null; every forward checks it first.
         */
        private InterstitialAdListener adapterListener;

        public SimpleInterstitialAdListener(InterstitialAdListener adapterListener) {
            this.adapterListener = adapterListener;
        }

        @Override
        public void onAdLoadSuccess(MaticooIds ids) {
            super.onAdLoadSuccess(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdLoadSuccess, placementId = " + ids.getUnitId());

            // When no mediation listener is held, " IronSourceLister is null" is appended to the
            // reported event so the report shows the callback went nowhere; otherwise the extra
            // text is empty.
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_load_success", AdUtils.getAdTypeDes(2, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdLoadSuccess();
            } catch (Throwable t) { }
        }

        @Override
        public void onAdLoadFailed(MaticooIds ids, ComponentError componentError) {
            super.onAdLoadFailed(ids, componentError);
            // Code 0 and an empty message stand in when componentError is null, while getErrorType
            // still receives the possibly-null componentError.
            int errorCode = 0 ;
            String errorMsg = "";
            if (componentError != null) {
                errorCode = componentError.getErrorCode();
                errorMsg = componentError.getMessage();
            }
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdLoadFailed, placementId = " + ids.getUnitId() + " error = " + componentError);
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_load_failed", AdUtils.getAdTypeDes(2, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdLoadFailed(AdUtils.getErrorType(componentError), errorCode, errorMsg);
            } catch (Throwable t) { }
        }

        /**
         * A Maticoo display maps to onAdOpened on the mediation side and is reported as
         * adapter_imp.
         */
        @Override
        public void onAdDisplayed(MaticooIds ids) {
            super.onAdDisplayed(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdDisplayed, placementId = " + ids.getUnitId());
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_imp", AdUtils.getAdTypeDes(2, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdOpened();
            } catch (Throwable t) { }
        }

        @Override
        public void onAdDisplayFailed(MaticooIds ids, ComponentError componentError) {
            super.onAdDisplayFailed(ids, componentError);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdDisplayFailed, placementId = " + ids.getUnitId() + " error = " + componentError);
            // Display failure forwards only the code and message, with the same 0 and empty-string
            // defaults as a load failure.
            int errorCode = 0 ;
            String errorMsg = "";
            if (componentError != null) {
                errorCode = componentError.getErrorCode();
                errorMsg = componentError.getMessage();
            }
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_show_failed", AdUtils.getAdTypeDes(2, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdShowFailed(errorCode, errorMsg);
            } catch (Throwable t) { }
        }

        @Override
        public void onAdClicked(MaticooIds ids) {
            super.onAdClicked(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdClicked, placementId = " + ids.getUnitId());
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_click", AdUtils.getAdTypeDes(2, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdClicked();
            } catch (Throwable t) { }
        }

        /**
         * Unlike the other handlers, close sends no adapter event report.
         */
        @Override
        public void onAdClosed(MaticooIds ids) {
            super.onAdClosed(ids);
            AdLog.getSingleton().LogD("[IronSource_Interstitial] onAdClosed, placementId = " + ids.getUnitId());
            try {
                if (adapterListener != null)
                    adapterListener.onAdClosed();
                // After onAdClosed the placement's ad is destroyed, skipped when ids or its unit
                // id is null or empty; the destroy shares the try block, so an exception from
                // onAdClosed skips it.
                if (ids != null && !TextUtils.isEmpty(ids.getUnitId()))
                    InterstitialAd.destroy(ids.getUnitId());
            } catch (Throwable t) { }
        }
    }
}
