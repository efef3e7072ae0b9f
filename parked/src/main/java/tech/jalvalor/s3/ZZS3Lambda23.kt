/*
 * Implements the SDK's AdManagerAdView-loaded callback rather than the native one, and passes the
 * delivered view plus all captured state to ZZS3.onAdManagerViewLoaded.
 */
package tech.jalvalor.s3

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * resultRef is typed for a CandidateLoad of NativeAd and View even though this listener receives
 * an AdManagerAdView, so it shares the box type used by the native view listeners.
 */
class ZZS3Lambda23(
	val counter: AtomicInteger,
	val done: AtomicBoolean,
	val listener: CrackleNewAdViewAdListener,
	val zzs3: ZZS3,
	val resultRef: Ref.ObjectRef<CandidateLoad<NativeAd, View>?>,
	val price: Double,
	val timeout: Long,
	val context: Context,
	val sizes: List<AdSize>,
	val index: Int,
	val tag: String,
	val timeRef: Ref.LongRef,
	val callback: (((CandidateLoad<View, String>)?) -> Unit)
) : OnAdManagerAdViewLoadedListener {
	/**
	 * timeout precedes context here, while timeRef sits near the end beside the callback; the
	 * delivered view is the last argument.
	 */
	override fun onAdManagerAdViewLoaded(view: AdManagerAdView) = ZZS3.onAdManagerViewLoaded(counter, done, listener, zzs3, resultRef, price, timeout, context, sizes, index, tag, timeRef, callback, view)
}
