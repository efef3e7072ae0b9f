/*
 * Routes a NativeAd load callback to the static ZZS3.lambda41. It passes the captured request
 * values and appends the loaded ad as the last argument.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.functions.Function1
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

class ZZS3Lambda41(
    val remaining: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val adManager: ZZS3,
    val price: Double,
    val context: Context,
    val index: Int,
    val adUnitId: String,
    val onValue: Function1<Double, Unit>
) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(ad: NativeAd) {
        // The ad arrives from the listener and goes after onValue. remaining and loaded are shared
        // atomics, so whatever lambda41 does to them is visible to the other holders of the same
        // instances.
        ZZS3.lambda41(remaining, loaded, listener, adManager, price, context, index, adUnitId, onValue, ad)
    }
}
