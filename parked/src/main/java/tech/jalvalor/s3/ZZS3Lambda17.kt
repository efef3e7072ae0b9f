/*
 * Receives a loaded NativeAd from the ads SDK and hands it, together with the captured counter,
 * done flag, listener, price, context, index, tag and callback, to ZZS3.onNativeAdLoadedAlt.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda17(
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
	 * The fields match the counted listener's; only the target handler differs, so choosing this
	 * class selects that handling path.
	 */
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onNativeAdLoadedAlt(counter, done, listener, zzs3, price, context, index, tag, callback, ad)
}
