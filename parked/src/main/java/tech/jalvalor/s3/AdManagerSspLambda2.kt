/*
 * Receives a loaded NativeAd from the ad loader and passes it, with the captured request state, to
 * AdManagerSsp.adLambda2.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Has the same fields in the same order as AdManagerSspLambda19 and differs only in calling
 * adLambda2.
 */
class AdManagerSspLambda2(
    val pending2: AtomicInteger,
    val finished2: AtomicBoolean,
    val viewAdListener2: CrackleNewAdViewAdListener,
    val adManagerSsp: AdManagerSsp,
    val holder2: Ref.ObjectRef<*>,
    val context2: Context,
    val price2: Double,
    val ads2: List<*>,
    val timeout2: Long,
    val index2: Int,
    val label2: String,
    val startTime2: Ref.LongRef,
    val onSuccess2: Function1<*, *>,
) : NativeAd.OnNativeAdLoadedListener {
    /**
     * The ad comes last; startTime2 is a LongRef box, so the callee reads its current element
     * rather than a value fixed at construction.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        AdManagerSsp.adLambda2(pending2, finished2, viewAdListener2, adManagerSsp, holder2, context2, price2, ads2, timeout2, index2, label2, startTime2, onSuccess2, ad)
    }
}
