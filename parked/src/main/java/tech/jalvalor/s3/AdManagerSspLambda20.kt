/*
 * Adapts the Ad Manager banner-view loaded callback: once the SDK hands over an AdManagerAdView,
 * AdManagerSsp.adLambda20 receives it plus the request state captured here.
 */
package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

/**
 * Field order differs from the native-ad listeners, with price2 and timeout2 placed before
 * context2, and the forwarding call keeps that order.
 */
class AdManagerSspLambda20(
    val pending2: AtomicInteger,
    val finished2: AtomicBoolean,
    val viewAdListener2: CrackleNewAdViewAdListener,
    val adManagerSsp: AdManagerSsp,
    val holder2: Ref.ObjectRef<*>,
    val price2: Double,
    val timeout2: Long,
    val context2: Context,
    val ads2: List<*>,
    val index2: Int,
    val label2: String,
    val startTime2: Ref.LongRef,
    val onSuccess2: Function1<*, *>,
) : OnAdManagerAdViewLoadedListener {
    /**
     * The adView is passed last; the atomics and Ref boxes go by reference, so any change the
     * callee makes is visible to their other holders.
     */
    override fun onAdManagerAdViewLoaded(adView: AdManagerAdView) {
        AdManagerSsp.adLambda20(pending2, finished2, viewAdListener2, adManagerSsp, holder2, price2, timeout2, context2, ads2, index2, label2, startTime2, onSuccess2, adView)
    }
}
