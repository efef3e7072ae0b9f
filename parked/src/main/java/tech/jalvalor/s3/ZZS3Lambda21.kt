/*
 * Holds the same captured state as the timed view listener, but routes each loaded NativeAd to
 * ZZS3.onViewNativeAdLoadedTimedAlt instead.
 */
package tech.jalvalor.s3

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ZZS3Lambda21(
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val zzs3: ZZS3,
	val resultRef: Ref.ObjectRef<CandidateLoad<NativeAd, View>?>,
	val context: Context,
	val price: Double,
	val sizes: List<AdSize>,
	val timeout: Long,
	val index: Int,
	val tag: String,
	val timeRef: Ref.LongRef,
	val callback: (((CandidateLoad<View, String>)?) -> Unit)
) : NativeAd.OnNativeAdLoadedListener {
	/**
	 * Context comes before price here, unlike the untimed view listeners; the types differ, so
	 * swapping them would fail to compile rather than silently pass the wrong value.
	 */
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onViewNativeAdLoadedTimedAlt(counter, done, listener, zzs3, resultRef, context, price, sizes, timeout, index, tag, timeRef, callback, ad)
}
