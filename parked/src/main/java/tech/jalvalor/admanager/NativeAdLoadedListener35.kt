/*
 * Adapts the native-ad loaded callback into a call to nativeAdLoaded35, passing the values
 * captured at construction followed by the loaded ad.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class NativeAdLoadedListener35(private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdListener, private val adManagerSsp: AdManagerSsp, private val price: Double, private val context: Context, private val index: Int, private val adUnitId: String, private val onPaid: (Double) -> Unit) : NativeAd.OnNativeAdLoadedListener {
    /**
     * No work is done here beyond forwarding, and the counter and flag passed on are the same
     * shared instances.
     */
    override fun onNativeAdLoaded(ad: NativeAd) {
        nativeAdLoaded35(remaining, loaded, listener, adManagerSsp, price, context, index, adUnitId, onPaid, ad)
    }
}
