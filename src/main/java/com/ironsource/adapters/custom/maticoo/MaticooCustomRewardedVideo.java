/*
 * Bridges the mediation SDK's rewarded-video adapter calls to the static Maticoo RewardedVideoAd
 * API, addressing each ad by the "placement_id" string from AdData. loadAd and showAd register a
 * SimpleRewardedVideoListener for the placement before starting the load or show, and Maticoo then
 * drives that wrapper through load, show, start, completion, reward, click and close. The wrapper
 * logs each callback, reports some of them through VallaNiaAds, and forwards them to the mediation
 * listener. When the ad closes, the wrapper destroys it, as destroyAd does on request.
 */
package com.ironsource.adapters.custom.maticoo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.maticoo.sdk.ad.video.RewardedVideoAd;
import com.maticoo.sdk.ad.video.RewardedVideoListener;
import com.vallania.sdk.ads.rewardads.MaticooRewardInfo;
import com.vallania.sdk.base.common.MaticooIds;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.log.AdLog;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;

public class MaticooCustomRewardedVideo extends BaseRewardedVideo<MaticooCustomAdapter> {

    private static final String TAG = "IronsourceAdapter";

    public MaticooCustomRewardedVideo(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    @Override
    public void loadAd(AdData adData, Context context, RewardedVideoAdListener rewardedVideoAdListener) {
        // Every method reads the same "placement_id" key, so all RewardedVideoAd calls for one ad
        // depend on the AdData carrying the same id each time.
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Reward] loadAd, placementId = " + placementID);
        // Reports use type code 3 here where the interstitial adapter uses 2; the code goes to
        // getAdTypeDes unchanged.
        VallaNiaAds.adapterEventReport("adapter_load", AdUtils.getAdTypeDes(3, placementID));

        // A null listener skips registration, but the load below still runs.
        if (rewardedVideoAdListener != null) {
            RewardedVideoAd.setAdListener(placementID, new SimpleRewardedVideoListener(rewardedVideoAdListener));
        }
        // The extra parameters are built exactly as for interstitials: a source tag plus the muted
        // setting copied in by putMutedConfig.
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("source", "ironsource");
        AdUtils.putMutedConfig(adData, extraParams);
        RewardedVideoAd.loadAd(placementID, extraParams);
    }

    @Override
    public void showAd(AdData adData, Activity activity, RewardedVideoAdListener rewardedVideoAdListener) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Reward] showAd, placementId = " + placementID);
        VallaNiaAds.adapterEventReport("adapter_show", AdUtils.getAdTypeDes(3, placementID));

        if (rewardedVideoAdListener != null) {
            // The anonymous subclass's close override only delegates to super, so closing behaves
            // as in the plain wrapper, including the destroy after onAdClosed.
            RewardedVideoAd.setAdListener(placementID, new SimpleRewardedVideoListener(rewardedVideoAdListener) {
                @Override
                public void onRewardedVideoAdClosed(MaticooIds ids) {
                    super.onRewardedVideoAdClosed(ids);
                }
            });
        }
        // The show wrapper registered above can route display, reward and close callbacks to the
        // listener passed to this call rather than the one from loadAd.
        RewardedVideoAd.showAd(placementID);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        String placementID = adData.getString("placement_id");
        // The result comes straight from RewardedVideoAd.isReady; nothing is cached in this class.
        boolean isReady = RewardedVideoAd.isReady(placementID);
        AdLog.getSingleton().LogD("[IronSource_Reward] isAdAvailable, placementId = " + placementID + "  isReady = " + isReady);
        return isReady;
    }

    @Override
    public void destroyAd(AdData adData) {
        String placementID = adData.getString("placement_id");
        AdLog.getSingleton().LogD("[IronSource_Reward] destroyAd, placementId = " + placementID);
        // A null or empty placement id makes destroyAd do nothing.
        if (!TextUtils.isEmpty(placementID)) {
            RewardedVideoAd.destroy(placementID);
        }
    }

    /**
     * Handlers here do not call superclass methods. Each forward sits in a try block whose catch
     * drops any Throwable, so a failing mediation listener cannot throw back into the Maticoo
     * callback.
     */
    private static class SimpleRewardedVideoListener extends RewardedVideoListener {
        /**
         * May be null; each handler checks it before forwarding.
         */
        private RewardedVideoAdListener adapterListener;

        public SimpleRewardedVideoListener(RewardedVideoAdListener adapterListener) {
           this.adapterListener = adapterListener;
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdLoadSuccess, placementId = " + ids.getUnitId());
            // The " IronSourceLister is null" suffix marks reports for callbacks that had no
            // mediation listener to reach; with a listener the suffix is empty.
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_load_success", AdUtils.getAdTypeDes(3, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdLoadSuccess();
            } catch (Throwable t) {}
        }

        @Override
        public void onRewardedVideoAdLoadFailed(MaticooIds ids, ComponentError componentError) {
            // With a null componentError the forward uses code 0 and an empty message, and
            // getErrorType receives the null as is.
            int errorCode = 0 ;
            String errorMsg = "";
            if (componentError != null) {
                errorCode = componentError.getErrorCode();
                errorMsg = componentError.getMessage();
            }
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdLoadFailed, placementId = " + ids.getUnitId() + " error = " + componentError);
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_load_failed", AdUtils.getAdTypeDes(3, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdLoadFailed(AdUtils.getErrorType(componentError), errorCode, errorMsg);
            } catch (Throwable t) {}
        }

        @Override
        public void onRewardedVideoAdShowed(MaticooIds ids) {
            // The Maticoo "showed" event maps to onAdOpened and is reported as adapter_imp.
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdShowed, placementId = " + ids.getUnitId());
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_imp", AdUtils.getAdTypeDes(3, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdOpened();
            } catch (Throwable t) {}
        }

        @Override
        public void onRewardedVideoAdShowFailed(MaticooIds ids, ComponentError componentError) {
            // Show failure forwards only code and message, reported as adapter_show_failed, with
            // the same 0 and empty-string defaults.
            int errorCode = 0 ;
            String errorMsg = "";
            if (componentError != null) {
                errorCode = componentError.getErrorCode();
                errorMsg = componentError.getMessage();
            }
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdShowFailed, placementId = " + ids.getUnitId() +" error=" + componentError);
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_show_failed", AdUtils.getAdTypeDes(3, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdShowFailed(errorCode, errorMsg);
            } catch (Throwable t) {}
        }

        /**
         * The started, completed and rewarded handlers only log and forward; none sends an adapter
         * event report.
         */
        @Override
        public void onRewardedVideoAdStarted(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdStarted, placementId = " + ids.getUnitId());
            try {
                if (adapterListener != null)
                    adapterListener.onAdStarted();
            } catch (Throwable t) {}
        }

        /**
         * Completion of the video maps to onAdEnded on the mediation side.
         */
        @Override
        public void onRewardedVideoAdCompleted(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdCompleted, placementId = " + ids.getUnitId());
            try {
                if (adapterListener != null)
                    adapterListener.onAdEnded();
            } catch (Throwable t) {}
        }

        /**
         * maticooRewardInfo is only written to the log; onAdRewarded is called without any reward
         * amount or name.
         */
        @Override
        public void onRewardedVideoAdRewarded(MaticooIds ids, MaticooRewardInfo maticooRewardInfo) {
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdRewarded, placementId = " + ids.getUnitId() + " rewardInfo=" + maticooRewardInfo);
            try {
                if (adapterListener != null)
                    adapterListener.onAdRewarded();
            } catch (Throwable t) {}
        }

        @Override
        public void onRewardedVideoAdClicked(MaticooIds ids) {
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdClicked, placementId = " + ids.getUnitId());
            String msg = (adapterListener == null) ? " IronSourceLister is null" : "";
            VallaNiaAds.adapterEventReport("adapter_click", AdUtils.getAdTypeDes(3, ids.getUnitId(), msg));
            try {
                if (adapterListener != null)
                    adapterListener.onAdClicked();
            } catch (Throwable t) {}
        }

        @Override
        public void onRewardedVideoAdClosed(MaticooIds ids) {
            // Close sends no adapter event report, unlike load, show and click.
            AdLog.getSingleton().LogD("[IronSource_Reward] onRewardedVideoAdClosed, placementId = " + ids.getUnitId());
            try {
                if (adapterListener != null)
                    adapterListener.onAdClosed();
                // After onAdClosed the placement's ad is destroyed unless ids or its unit id is
                // null or empty; because this shares the try block, an exception from onAdClosed
                // skips the destroy.
                if (ids != null && !TextUtils.isEmpty(ids.getUnitId()))
                    RewardedVideoAd.destroy(ids.getUnitId());
            } catch (Throwable t) {}
        }
    }
}
