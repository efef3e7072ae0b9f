/*
 * Native-ad-loaded listener for the view path: the callback expects a CandidateLoad of View, and
 * each delivered ad is forwarded to ZZS3.onViewNativeAdLoaded with all captured state.
 */
package tech.jalvalor.s3

import android.content.Context
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * resultRef is a mutable Ref box shared with whoever built this listener, so a CandidateLoad the
 * handler stores into it can be read later by any other code holding the same box.
 */
class ZZS3Lambda19(
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val zzs3: ZZS3,
	val resultRef: Ref.ObjectRef<CandidateLoad<NativeAd, View>?>,
	val price: Double,
	val context: Context,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<View, String>)?) -> Unit)
) : NativeAd.OnNativeAdLoadedListener {
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onViewNativeAdLoaded(counter, done, listener, zzs3, resultRef, price, context, index, tag, callback, ad)
}
