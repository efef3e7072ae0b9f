/*
 * Native-ad-loaded listener for view loads that carries a list of AdSize values but no timeout or
 * time box; on arrival it calls ZZS3.onViewNativeAdLoadedList with the captured state and the ad.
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
 * sizes holds the caller's list reference, so if the list behind it is mutable and is changed
 * later, the handler sees the changed contents.
 */
class ZZS3Lambda22(
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val zzs3: ZZS3,
	val resultRef: Ref.ObjectRef<CandidateLoad<NativeAd, View>?>,
	val price: Double,
	val context: Context,
	val sizes: List<AdSize>,
	val index: Int,
	val tag: String,
	val callback: (((CandidateLoad<View, String>)?) -> Unit)
) : NativeAd.OnNativeAdLoadedListener {
	override fun onNativeAdLoaded(ad: NativeAd) = ZZS3.onViewNativeAdLoadedList(counter, done, listener, zzs3, resultRef, price, context, sizes, index, tag, callback, ad)
}
