/*
 * Forms the shared base of an ad adapter. At construction it starts activity tracking for the ad
 * format and sends each detected ad activity on as an ON_AD_ACTIVITY_DISPLAYED event. Load, show,
 * click and close callbacks become lifecycle events on the dispatcher taken from the params.
 * Showing also reports the user-consumed object, tracks the view and subscribes the two
 * force-close handlers. onAdReset undoes this: it clears tracking, unsubscribes those handlers and
 * releases params, timers and features, after which features is null.
 */
package p.haeg.mediation

import android.app.Activity
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractAdNetworkAdapter(
    val adNetworkParams: AdNetworkParams,
    features: AdFeatures?,
) : AdAdapter {

    /**
     * Nullable because onAdReset releases and drops it; every use goes through a safe call, so
     * feature calls after a reset do nothing.
     */
    var features: AdFeatures? = features
        private set
    private val activityTracker = ActivityTracker()
    val timers = AdEventDispatcher()
    var eventDispatcher: AdEventDispatcher2 = adNetworkParams.eventDispatcher
        private set
    var displayed: AtomicBoolean = AtomicBoolean(false)
        private set

    /**
     * Read again on each access, so it follows the current features and turns null once onAdReset
     * has run.
     */
    val displayActivityClassNameList: List<String>?
        get() = features?.displayConfig?.displayActivityClassNames

    /**
     * This runs inside the base constructor, so a subclass override of setupDisplayTracking is
     * called before that subclass's own properties are initialized.
     */
    init {
        setupDisplayTracking(
            adFormat = adNetworkParams.mediatorExtraData.adFormat,
            displayActivityClassNameList = features?.displayConfig?.displayActivityClassNames,
            onAdActivityDisplayed = ::onAdActivityDisplayed
        )
    }

    open fun onAdActivityDisplayed(activityInstance: Activity) {
        eventDispatcher.dispatch(
            AdLifecycleEvent.ON_AD_ACTIVITY_DISPLAYED, activityInstance
        )
    }

    /**
     * The consumed report and ON_AD_DISPLAYED are dispatched before the view is tracked and before
     * the force-close handlers are subscribed, so those handlers are not yet subscribed when these
     * two events go out.
     */
    fun onAdDisplayed(view: Any?) {
        notifyUserConsumed(adNetworkParams.mediatorExtraData.userConsumedObject)
        eventDispatcher.dispatch(
            AdLifecycleEvent.ON_AD_DISPLAYED, view
        )
        trackView(view)
        registerTimeLimits()
    }

    open fun trackView(adNetworkView: Any?) {
        activityTracker.track(adNetworkView)
    }

    open fun matchesActivity(activityClassNameList: List<String>?): Boolean {
        return activityTracker.matches(activityClassNameList)
    }

    open fun clearTracking() {
        activityTracker.clear()
    }

    open fun setupDisplayTracking(
        adFormat: AdFormat,
        displayActivityClassNameList: List<String>?,
        onAdActivityDisplayed: (Activity) -> Unit,
    ) {
        activityTracker.start(
            adFormat = adFormat,
            displayActivityClassNameList = displayActivityClassNameList,
            onAdActivityDisplayed = onAdActivityDisplayed
        )
    }

    /**
     * Reverses what the constructor and onAdDisplayed set up; the handlers are unsubscribed by the
     * same bound references that registerTimeLimits subscribed.
     */
    override fun onAdReset() {
        clearTracking()
        eventDispatcher.unsubscribe(AdLifecycleEvent.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT, ::beforeAdForceCloseTimeLimit)
        eventDispatcher.unsubscribe(AdLifecycleEvent.BEFORE_AD_FORCE_CLOSED_CLICK_THRESHOLD, ::beforeAdForceCloseClickThreshold)
        adNetworkParams.release()
        timers.release()
        features?.release()
        features = null
    }

    /**
     * Only objects that ConsumedViewFilter accepts are forwarded, and they go to the global
     * AdQualityRegistry dispatcher, not to this adapter's eventDispatcher.
     */
    fun notifyUserConsumed(view: Any?) {
        if (ConsumedViewFilter.isEligible(view)) {
            AdQualityRegistry.dispatcher().dispatch(
                AdLifecycleEvent.APP_ON_USER_CONSUMED,
                view
            )
        }
    }

    override fun resetFeatures() {
        features?.reset()
    }

    override fun getParams(): AdNetworkParams {
        return adNetworkParams
    }

    /**
     * Shown and displayed callbacks share one path, so both run the consumed report, tracking and
     * handler subscription.
     */
    override fun onAdShown(view: Any?) {
        onAdDisplayed(view)
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        notifyUserConsumed(adNetworkParams.mediatorExtraData.userConsumedObject)
        eventDispatcher.dispatch(
            AdLifecycleEvent.ON_AD_LOADED, adNetworkView
        )
    }

    /**
     * Features hear about the close before ON_AD_CLOSED is dispatched, and that event carries no
     * payload.
     */
    override fun onAdClosed() {
        features?.onAdClosed()
        eventDispatcher.dispatch(
            AdLifecycleEvent.ON_AD_CLOSED, null
        )
    }

    /**
     * The click event carries true as its payload.
     */
    override fun onAdClicked() {
        eventDispatcher.dispatch(AdLifecycleEvent.ON_AD_CLICKED, true)
    }

    /**
     * Both force-close handlers ignore the activity and pass the params to the listener; a null
     * closeHandlers or listener means nothing happens.
     */
    open fun beforeAdForceCloseTimeLimit(activity: Activity) {
        adNetworkParams.closeHandlers?.forceCloseListener?.onTimeLimit(adNetworkParams)
    }

    fun registerTimeLimits() {
        adNetworkParams.eventDispatcher.subscribe(
            AdLifecycleEvent.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT,
            ::beforeAdForceCloseTimeLimit
        )
        adNetworkParams.eventDispatcher.subscribe(
            AdLifecycleEvent.BEFORE_AD_FORCE_CLOSED_CLICK_THRESHOLD,
            ::beforeAdForceCloseClickThreshold
        )
    }

    open fun beforeAdForceCloseClickThreshold(activity: Activity) {
        adNetworkParams.closeHandlers?.forceCloseListener?.onClickThreshold(adNetworkParams)
    }

    /**
     * Empty hooks that subclasses may override.
     */
    open fun onReady() {}

    open fun onCleared() {}

}
