/*
 * Turns the AdManagerAdView loaded callback into a call to adManagerViewLoaded48, passing the view
 * along with every value captured at construction. The counter, flag and Ref holders are object
 * references, so any change the delegate makes to them is seen by every other holder of the same
 * instances. That includes the held NativeAdView and the elapsed time.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class AdManagerViewLoadedListener48(private val remaining: AtomicInteger, private val loaded: AtomicBoolean, private val listener: CrackleNewAdViewAdListener, private val adManagerSsp: AdManagerSsp, private val adViewRef: Ref.ObjectRef<NativeAdView?>, private val price: Double, private val timeoutMs: Long, private val context: Context, private val candidates: List<String>, private val index: Int, private val adUnitId: String, private val elapsedRef: Ref.LongRef, private val onPaid: (Double) -> Unit) : OnAdManagerAdViewLoadedListener {
    /**
     * Only the forwarding call runs here, with the loaded view added as the final argument after
     * the captured values.
     */
    override fun onAdManagerAdViewLoaded(view: AdManagerAdView) {
        adManagerViewLoaded48(remaining, loaded, listener, adManagerSsp, adViewRef, price, timeoutMs, context, candidates, index, adUnitId, elapsedRef, onPaid, view)
    }
}
