/*
 * Runnable that starts a native-ad load through ZZS3.startLoadWithBundle when executed, carrying
 * the same request state as the plain start runnable plus an onComplete function.
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda2(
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
	val callback: (((CandidateLoad<NativeAd, String>)?) -> Unit),
	val onComplete: Function0<Unit>
) : Runnable {
	/**
	 * onComplete is passed through untouched; whether and when it is invoked is decided by
	 * startLoadWithBundle, not by this class.
	 */
	override fun run() = ZZS3.startLoadWithBundle(context, zzs3, adUnitId, flag, price, extras, counter, done, listener, index, tag, callback, onComplete)
}
