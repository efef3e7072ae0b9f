/*
 * Third view-load runnable: it captures placement first and sizes near the end, and run forwards
 * everything to ZZS3.runViewLoadAlt.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ZZS3Lambda30(
	val placement: String,
	val context: Context,
	val zzs3: ZZS3,
	val adUnitId: String,
	val flag: Boolean,
	val price: Double,
	val extras: Bundle,
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val sizes: List<AdSize>,
	val timeout: Long,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<View, String>)?) -> Unit),
	val onComplete: Function0<Unit>
) : Runnable {
	/**
	 * done and counter are shared atomics, so if several of these runnables are queued with the
	 * same instances, any one of them can change state the others read.
	 */
	override fun run() = ZZS3.runViewLoadAlt(placement, context, zzs3, adUnitId, flag, price, extras, counter, done, listener, sizes, timeout, index, tag, callback, onComplete)
}
