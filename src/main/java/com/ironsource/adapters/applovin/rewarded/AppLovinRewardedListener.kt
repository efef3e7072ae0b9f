/*
 * Bridges AppLovin rewarded-ad callbacks to the mediation RewardedVideoAdListener, passing on
 * load, display, playback, click and hide events. The adapter is reached only through a weak
 * reference, so if it has been collected its state updates are skipped while the listener is still
 * notified. A successful load stores the ad and marks it available, and a failed load clears
 * availability. Reward is granted from the end of playback.
 */
package com.ironsource.adapters.applovin.rewarded

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.ironsource.adapters.applovin.AppLovinAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog.ADAPTER_CALLBACK
import java.lang.ref.WeakReference

internal class AppLovinRewardedListener(
    private val listener: RewardedVideoAdListener,
    private val adapter: WeakReference<AppLovinRewardedAdapter>
) : AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener {
    override fun adReceived(appLovinAd: AppLovinAd) {
        ADAPTER_CALLBACK.verbose()
        // Both fields must be set before onAdLoadSuccess, so the adapter can show the ad as soon
        // as the listener reacts.
        adapter.get()?.loadedAppLovinAd = appLovinAd
        adapter.get()?.rewardedAdAvailability = true
        listener.onAdLoadSuccess()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        val errorString = AppLovinAdapter.getErrorString(errorCode)
        ADAPTER_CALLBACK.error("Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, errorString))
        adapter.get()?.rewardedAdAvailability = false
        // The same AppLovin code gives both the mediation error type and the message passed
        // alongside it.
        val errorType = AppLovinAdapter.getLoadErrorType(errorCode)
        listener.onAdLoadFailed(errorType, errorCode, errorString)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdStarted()
    }

    override fun videoPlaybackEnded(appLovinAd: AppLovinAd, percentViewed: Double, isFullyWatched: Boolean) {
        ADAPTER_CALLBACK.verbose()
        // onAdEnded always comes before any reward, and a partial view ends the ad with no reward.
        listener.onAdEnded()
        if (isFullyWatched) {
            listener.onAdRewarded()
        }
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    /**
     * The outcomes of server-side reward checks are only logged and never change whether
     * onAdRewarded fires.
     */
    override fun userRewardVerified(appLovinAd: AppLovinAd, response: Map<String, String>) {
        ADAPTER_CALLBACK.verbose()
    }

    override fun userOverQuota(appLovinAd: AppLovinAd, response: Map<String, String>) {
        ADAPTER_CALLBACK.verbose()
    }

    override fun userRewardRejected(appLovinAd: AppLovinAd, response: Map<String, String>) {
        ADAPTER_CALLBACK.verbose()
    }

    override fun validationRequestFailed(appLovinAd: AppLovinAd, errorCode: Int) {
        ADAPTER_CALLBACK.verbose()
    }
}
