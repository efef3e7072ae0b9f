/*
 * Turns Chartboost interstitial callbacks into InterstitialAdListener calls. Load results, show
 * errors, impressions, clicks and dismissals are forwarded. Show requests and expirations are only
 * logged.
 */
package com.ironsource.adapters.chartboost.interstitial

import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ExpirationEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

class ChartboostInterstitialListener(
    private val listener: InterstitialAdListener
) : InterstitialCallback {

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        val creativeId = event.adID

        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId.orEmpty()}")

        if (error != null) {
            IronLog.ADAPTER_CALLBACK.error("error = $error")

            // NO_AD_FOUND maps to no-fill and every other cache error to internal. The SDK's own
            // numeric code is passed on as the error code.
            val errorCode = when (error.code) {
                CacheError.Code.NO_AD_FOUND -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
                else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            }

            listener.onAdLoadFailed(errorCode, error.code.errorCode, error.toString())
        } else {
            // The creative ID is attached as extra data only when it is non-empty.
            when {
                creativeId.isNullOrEmpty() -> listener.onAdLoadSuccess()
                else -> listener.onAdLoadSuccess(mapOf("creativeId" to creativeId))
            }
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        IronLog.ADAPTER_CALLBACK.verbose()

        // A successful show sends nothing from here, because opening is reported from
        // onImpressionRecorded. A failure is reported with code 1000.
        error?.let {
            IronLog.ADAPTER_CALLBACK.error("error = $it")
            listener.onAdShowFailed(1000, it.toString())
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // A click error is only logged, and the click is still forwarded.
        if (error != null) {
            IronLog.ADAPTER_CALLBACK.verbose("clickError = ${error}")
        }
        listener.onAdClicked()
    }

    /**
     * Expiration is not passed on to the mediation listener.
     */
    override fun onAdExpired(event: ExpirationEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdDismiss(event: DismissEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Dismissal is reported to the mediation layer as the ad closing.
        listener.onAdClosed()
    }
}
