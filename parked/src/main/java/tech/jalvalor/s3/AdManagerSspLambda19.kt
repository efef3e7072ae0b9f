/*
 * Adapts the Google Mobile Ads native-ad loaded callback so that, when the SDK delivers a
 * NativeAd, AdManagerSsp.adLambda19 receives it along with this request's captured state.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * holder2 and startTime2 are mutable Ref boxes, so values written into them are shared with every
 * other holder of the same box.
 */
class AdManagerSspLambda19(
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
     * The delivered ad is appended after all captured fields.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        AdManagerSsp.adLambda19(pending2, finished2, viewAdListener2, adManagerSsp, holder2, context2, price2, ads2, timeout2, index2, label2, startTime2, onSuccess2, ad)
    }
}
