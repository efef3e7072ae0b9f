package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Retries loading over the given list of ad formats; entries in the list may be null. It uses a
 * new timestamp id, no cache and the default list callback, with timing and config reset.
 */
internal class AdListLoadRetryAction(
    private val context: Context,
    private val adInfos: List<AdFormat?>,
    private val adInfo: AdUnitInfo,
    private val isRewarded: Boolean,
    private val price: Double,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        CrackleAdLoader.helper.retryListLoadSequence(
            context = context,
            adList = adInfos,
            adInfo = adInfo,
            adUnitId = AdCacheManager.timestampString(),
            isRewarded = isRewarded,
            revenue = price,
            useCache = false,
            callback = DefaultListLoadCallback,
            timeStart = 0,
            priority = 0,
            adConfig = AdResult(),
            testAd = false,
            parentErr = AdErrors.internalError,
            retryCount = retryCount
        )
    }
}
