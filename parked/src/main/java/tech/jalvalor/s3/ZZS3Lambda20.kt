/*
 * Native-ad-loaded listener for view loads that also carries the requested AdSize list, a timeout
 * and a LongRef; on arrival everything goes to ZZS3.onViewNativeAdLoadedTimed.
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

/**
 * timeRef and resultRef are mutable boxes shared with the creator, so a time or result written by
 * the handler is visible outside this listener; timeout is a plain Long fixed at construction.
 */
class ZZS3Lambda20(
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
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onViewNativeAdLoadedTimed(counter, done, listener, zzs3, resultRef, context, price, sizes, timeout, index, tag, timeRef, callback, ad)
}
