/*
 * Runnable that reports an ssp timeout for a unified, multi-format load by passing the shared
 * guard, the key and the captured load state to AdLoadHelper.onUnifiedSspTimeout. The task does
 * nothing until run() is called.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to AdLoadHelper.onUnifiedSspTimeout. It carries the format list and placement in
 * addition to the LoadTask0 arguments. The AtomicBoolean is shared with whoever made this task, so
 * it is not copied.
 */
class LoadTask6(
    private val guard: AtomicBoolean,
    private val key: String,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int,
    private val formatIndex: Int,
    private val sspIndex: Int,
    private val result: AdResult,
    private val fromFallback: Boolean,
    private val sspName: String,
    private val ssIndex: Int,
    private val placement: AdPlacement
) : Runnable {
    override fun run() {
        // The argument order follows onUnifiedSspTimeout's parameters: guard before key, formats
        // right after context, and placement last. LoadTask7 stores key before guard, so take care
        // when moving arguments between the two tasks. retryCount, formatIndex, sspIndex and
        // ssIndex are all Int, and isRewarded, useCache and fromFallback are all Boolean, so a
        // misplaced value among them would still compile.
        AdLoadHelper.onUnifiedSspTimeout(
            guard,
            key,
            context,
            formats,
            adUnitInfo,
            adUnitId,
            isRewarded,
            price,
            useCache,
            onLoaded,
            retryCount,
            formatIndex,
            sspIndex,
            result,
            fromFallback,
            sspName,
            ssIndex,
            placement
        )
    }
}
