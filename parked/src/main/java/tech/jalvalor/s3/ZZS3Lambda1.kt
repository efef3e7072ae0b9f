/*
 * Wraps a native-ad load request as a Runnable, so the request can be queued on a thread or
 * handler and started later rather than at construction time.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda1(
	val context: Context,
	val zzs3: ZZS3,
	val adUnitId: String,
	val flag: Boolean,
	val price: Double,
	val extras: Bundle,
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdListener,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<NativeAd, String>)?) -> Unit)
) : Runnable {
	/**
	 * Arguments go out in constructor order; counter and done are the caller's own atomic objects,
	 * so any change the load makes to them is seen by every other holder.
	 */
	override fun run() = ZZS3.startLoad(context, zzs3, adUnitId, flag, price, extras, counter, done, listener, index, tag, callback)
}
