/*
 * Native-ad-loaded listener with the same captured fields as the counted and alternate listeners,
 * forwarding each delivered NativeAd to ZZS3.onNativeAdLoadedSimple.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda31(
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdListener,
	val zzs3: ZZS3,
	val price: Double,
	val context: Context,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<NativeAd, String>)?) -> Unit)
) : NativeAd.OnNativeAdLoadedListener {
	/**
	 * The callback takes a nullable CandidateLoad, so the handler can report either a result or
	 * null; this class never invokes it directly.
	 */
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onNativeAdLoadedSimple(counter, done, listener, zzs3, price, context, index, tag, callback, ad)
}
