package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred call to AdLoadHelper.onNativeSspTimeout with every argument captured at construction,
 * so the run uses the values from when it was scheduled. Whether the shared guard stops a second
 * load is up to onNativeSspTimeout.
 */
class LoadTask0(
    private val guard: AtomicBoolean,
    private val key: String,
    private val context: Context,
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
    private val ssIndex: Int
) : Runnable {
    /**
     * Arguments are passed in declaration order; keep both lists in step, since several
     * neighbouring Int and String parameters would swap silently.
     */
    override fun run() {
        AdLoadHelper.onNativeSspTimeout(
            guard,
            key,
            context,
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
            ssIndex
        )
    }
}
