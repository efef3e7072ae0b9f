/*
 * Turns an AdManagerAdView load callback into a call to the static ZZS3.lambda33. It carries the
 * values captured when the request was built and appends the loaded view as the last argument.
 */
package tech.jalvalor.admanager

import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

class ZZS3Lambda33(
    val remaining: AtomicInteger,
    val loaded: AtomicBoolean,
    val viewListener: CrackleNewAdViewAdListener,
    val adManager: ZZS3,
    val holder: Ref.ObjectRef<Any?>,
    val price: Double,
    val timestamp: Long,
    val context: Context,
    val adUnits: List<*>,
    val index: Int,
    val adUnitId: String,
    val startTime: Ref.LongRef,
    val onValue: Function1<Double, Unit>
) : OnAdManagerAdViewLoadedListener {
    override fun onAdManagerAdViewLoaded(adView: AdManagerAdView) {
        // The argument order must match the parameter list of lambda33. remaining, loaded, holder
        // and startTime are mutable holders, so any change the handler makes is seen by every
        // other holder of the same instances.
        ZZS3.lambda33(remaining, loaded, viewListener, adManager, holder, price, timestamp, context, adUnits, index, adUnitId, startTime, onValue, adView)
    }
}
