/*
 * Adapts the ads SDK's native-ad-loaded callback to a static handler: when a NativeAd arrives, the
 * captured request state plus that ad are forwarded to ZZS3.onNativeAdLoadedCounted.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda11(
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
	 * The loaded ad goes last, after the captured fields in constructor order; nothing here checks
	 * done, so each repeated delivery reaches the handler.
	 */
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onNativeAdLoadedCounted(counter, done, listener, zzs3, price, context, index, tag, callback, ad)
}
