/*
 * Holds an ad view by weak reference, and adViewInfo defaults to null.
 */
package p.haeg.mediation

import java.lang.ref.WeakReference

interface WeakAdViewHolder<T> {

    val adViewInfo: AdViewInfo?
        get() = null

    val data: Any?

    fun setAdView(adView: WeakReference<T>?)

    fun release()
}
