/*
 * Feeds a received AdResult into CrackleAdView.LoadEngine.loadBannerFromSsp for the stored SSP.
 * The handler captures the SSP, placement and loading state when it is built. On invoke, the
 * result itself supplies the banner size and is forwarded, while keywords come from the first list
 * of the stored pair.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

class AdResultHandler(
    private val pair: Pair<List<String>, List<String>>,
    private val adUnitInfo: AdUnitInfo,
    private val ssp: SSP,
    private val context: Context,
    private val isLoading: AtomicBoolean,
    private val adFormats: List<AdFormat>,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val retryCount: Int,
    private val index: Int,
    private val count: Int,
    private val isFirst: Boolean,
    private val tag: String,
    private val attempt: Int,
    private val placement: AdPlacement
) : (AdResult) -> Unit {
    override operator fun invoke(it: AdResult) {
        // adWidth and adHeight are read from the same result passed as adResult, so a result
        // reporting 320 by 50 yields adWidth 320 and adHeight 50. bannerRequest is always true,
        // and isLoading is the caller's AtomicBoolean instance.
        CrackleAdView.LoadEngine.loadBannerFromSsp(
            adUnitInfo = adUnitInfo,
            ssp = ssp,
            context = context,
            isLoading = isLoading,
            adFormats = adFormats,
            adUnitId = adUnitId,
            isRewarded = isRewarded,
            price = price,
            useCache = useCache,
            onLoaded = onLoaded,
            onFailed = onFailed,
            retryCount = retryCount,
            index = index,
            count = count,
            isFirst = isFirst,
            tag = tag,
            attempt = attempt,
            placement = placement,
            adWidth = it.adWidth,
            adHeight = it.adHeight,
            adResult = it,
            keywords = pair.first,
            bannerRequest = true
        )
    }

}
