/*
 * Runnable that defers a call to AdLoadHelper.loadFormatsOnceKeyed with a key, a shared
 * AtomicBoolean, the format list, the placement and load state captured at construction. Unlike
 * LoadTask6, it holds no adUnitId and takes key before guard.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

class LoadTask7(
	private val key: String,
	private val guard: AtomicBoolean,
	private val context: Context,
	private val formats: List<AdFormat>,
	private val adUnitInfo: AdUnitInfo,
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
		// Whether the guard limits this to a single load is decided inside loadFormatsOnceKeyed.
		// This task only hands over the same AtomicBoolean object it was given.
		AdLoadHelper.loadFormatsOnceKeyed(
			key,
			guard,
			context,
			formats,
			adUnitInfo,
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
