/*
 * Adapts the native-ad loaded callback into a call to nativeViewAdLoaded47, passing the loaded ad
 * after the captured values. It matches its sibling listener except that it also carries a
 * candidates list. The NativeAdView Ref, counter and flag are shared references, so the delegate's
 * changes to them are visible to all holders.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class NativeViewAdLoadedListener47(private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdViewAdListener, private val adManagerSsp: AdManagerSsp, private val adViewRef: Ref.ObjectRef<NativeAdView?>, private val price: Double, private val context: Context, private val candidates: List<String>, private val index: Int, private val adUnitId: String, private val onPaid: (Double) -> Unit) : NativeAd.OnNativeAdLoadedListener {
    /**
     * Forwards the captured arguments in order, followed by the ad.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        nativeViewAdLoaded47(remaining, loaded, listener, adManagerSsp, adViewRef, price, context, candidates, index, adUnitId, onPaid, ad)
    }
}
