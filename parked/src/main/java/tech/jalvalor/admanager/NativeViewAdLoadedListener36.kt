/*
 * Adapts the native-ad loaded callback into a call to nativeViewAdLoaded36, passing the loaded ad
 * together with the captured values. Those values include a Ref holder for a NativeAdView. Because
 * the holder is a reference, whatever view the delegate stores in it is seen by everyone holding
 * the same Ref.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class NativeViewAdLoadedListener36(private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdViewAdListener, private val adManagerSsp: AdManagerSsp, private val adViewRef: Ref.ObjectRef<NativeAdView?>, private val price: Double, private val context: Context, private val index: Int, private val adUnitId: String, private val onPaid: (Double) -> Unit) : NativeAd.OnNativeAdLoadedListener {
    /**
     * Only forwarding happens here, with the ad added as the final argument.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        nativeViewAdLoaded36(remaining, loaded, listener, adManagerSsp, adViewRef, price, context, index, adUnitId, onPaid, ad)
    }
}
