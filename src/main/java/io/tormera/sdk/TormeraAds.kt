/*
 * Exposes a companion-object facade that gates initialization, banners, full-screen ads and reward
 * claims on one shared session and a four-value state. initialize checks the key, sets
 * INITIALIZING, then builds and starts an AdsSession on the IO dispatcher. Once that finishes it
 * stores the session, returns to IDLE and runs InitializationCompletion on the main thread. showAd
 * and claimRewards launch work only when a session exists and state is IDLE, switching state to
 * SHOWING_AD or SHOWING_CLAIM_REWARD first. Failures become typed errors, are tracked in analytics
 * and are handed to the listener. cleanup tears down the session and the network subscription and
 * resets state.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TormeraAds {
    companion object {
        /**
         * Process-wide mode consulted by every show and claim call, so a second request made while
         * one is in progress is turned away or answered instead of starting again.
         */
        internal enum class State {
            INITIALIZING,
            SHOWING_AD,
            SHOWING_CLAIM_REWARD,
            IDLE,
        }

        internal val logger = TagLogger(TormeraAds::class.java.simpleName)

        // A fresh provider is created on every access
        private val dispatcherProvider: DispatchersProvider
            get() = DispatchersProvider()

        /**
         * Set back to IDLE by cleanup, by the error handlers shown here and by the claim screen's
         * close; a successful show resets it through ShowListenerWrapper.
         */
        internal var state = State.IDLE
        /**
         * Set only after AdsSession.start() returns in initialize, and cleared by cleanup; a null
         * value is what marks the SDK as not initialized for the entry points below.
         */
        private var session: AdsSession? = null
        /**
         * Filled only when registerNetworkObserver runs before initialization finishes, so
         * InitializationCompletion can deliver the first connectivity value later.
         */
        internal var networkObserver: NetworkObserver? = null

        internal var doNotSell = false

        /**
         * Consent defaults to true until the host app calls setHasUserConsent.
         */
        internal var hasUserConsent = true

        fun setDoNotSell(doNotSell: Boolean) {
            logger.d("setDoNotSell - doNotSell = $doNotSell")
            this.doNotSell = doNotSell
        }

        fun setHasUserConsent(hasConsent: Boolean) {
            logger.d("setHasUserConsent - hasConsent = $hasConsent")
            this.hasUserConsent = hasConsent
        }

        /**
         * The result arrives through the listener. A repeat call after success reports
         * onInitialized at once on the calling thread, and a call made while state is INITIALIZING
         * returns with no callback at all.
         */
        fun initialize(context: Context, apiKey: String, listener: InitializationListener) {
            logger.d("initialize")

            val applicationContext = context.applicationContext
            val componentProvider = ComponentRegistry.provider(applicationContext)

            // Synchronously retrieve the analytics tracker
            val analyticsTracker = componentProvider.analyticsTracker()

            // It's possible to call initialize while SDK is processing the previous init request
            if (state == State.INITIALIZING) return
            // for high level errors we should report to init callback
            val onError = { e: Throwable ->
                val error = if (e is InitError) {
                    e
                } else {
                    // Any other throwable, such as a runtime failure during session start, is
                    // wrapped as INTERNAL_ERROR with its message kept; resetting state to IDLE
                    // lets a later initialize try again.
                    InitError(InitError.Type.INTERNAL_ERROR, e.message)
                }
                state = State.IDLE
                analyticsTracker.trackEvent(AnalyticEventMeta.InitializeEvents.initializeFailed(error))
                CoroutineScope(dispatcherProvider.main).launch {
                    // Posted to the main dispatcher because onError can run on an IO thread when
                    // it is called from the coroutine handler.
                    listener.onInitFailed(error)
                }
            }

            try {
                // Check if SDK is already initialized
                session?.also {
                    // Already initialized: a skipped event is logged and success is reported
                    // synchronously, with state left unchanged.
                    analyticsTracker.trackEvent(AnalyticEventMeta.InitializeEvents.initializeSkipped)
                    // Report to listener
                    listener.onInitialized()
                    return
                }

                // The apiKey must contain no whitespace and be 16 characters long
                apiKey.filterNot { it.isWhitespace() }.also {
                    // Example: a 16-character key with a space inside filters down to 15
                    // characters and no longer equals the original, so it is rejected; only
                    // exactly 16 non-whitespace characters pass.
                    if (it == apiKey && it.length == 16) {
                        state = State.INITIALIZING
                    } else {
                        // Caught by the catch below, so the listener receives this InitError
                        // unchanged through onError.
                        throw InitError(InitError.Type.INVALID_API_KEY)
                    }
                }

                // Any throwable from building or starting the session goes through the handler to
                // onError, which resets state and reports the failure.
                CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, throwable -> onError(throwable) }).launch {
                    val newSession = AdsSession(context, componentProvider, analyticsTracker, applicationContext, apiKey)
                    newSession.start()
                    // Assigned only after start() returns, so until then the other entry points
                    // keep treating the SDK as uninitialized.
                    session = newSession
                    state = State.IDLE
                    // Switching to Main makes onInitialized and the observer's first connectivity
                    // report arrive on the main thread.
                    withContext(Dispatchers.Main) {
                        InitializationCompletion(listener, ComponentRegistry.networkMonitor(applicationContext)).run()
                    }
                }

            } catch (e: Exception) {
                // Handles the invalid-key error and any failure thrown before the coroutine is
                // launched.
                onError(e)
            }
        }

        /**
         * Only the first registration takes effect; later observers are ignored until cleanup
         * clears networkSubscription.
         */
        fun registerNetworkObserver(context: Context, observer: NetworkObserver) {
            // If already registered, do nothing
            if (ComponentRegistry.networkSubscription != null) {
                return
            }

            val monitor = ComponentRegistry.networkMonitor(context)
            ComponentRegistry.networkSubscription = monitor.addObserver(NetworkObserverCallback(observer))

            // we can report connectivity status only if SDK is initialized
            if (session == null || state == State.INITIALIZING) {
                // Before a session exists the observer is stored, and InitializationCompletion
                // sends it the current connectivity once init succeeds.
                TormeraAds.networkObserver = observer
                return
            }
            // Already initialized, so the current connectivity is reported immediately on the
            // caller's thread.
            observer.onNetworkChange(monitor.state.connected)
        }

        fun showInterstitial(activity: Activity, listener: ShowListener) {
            showAd(activity, AdType.INTERSTITIAL, listener)
        }

        fun showRewarded(activity: Activity, listener: ShowListener) {
            showAd(activity, AdType.REWARDED, listener)
        }

        /**
         * Banners need a session and a state other than INITIALIZING, but they neither need IDLE
         * nor change state; on failure the listener is told synchronously and null is returned.
         */
        fun createBanner(
            activity: Activity,
            listener: AdViewListener
        ): TormeraAdView? {
            val applicationContext = activity.applicationContext
            val componentProvider = ComponentRegistry.provider(applicationContext)

            // Synchronously retrieve the analytics tracker
            val analyticsTracker = componentProvider.analyticsTracker()

            return try {
                // check if SDK is initialized
                if (session == null || state == State.INITIALIZING) throw ShowError(ShowError.Type.NOT_INITIALIZED)

                // We are sure the session is not null
                session!!.createBanner(activity, listener)

            } catch (e: Exception) {
                // mapToShowError turns any exception into a ShowError whose type and message fill
                // the show_failed event.
                val error = e.mapToShowError()
                val eventInfo = hashMapOf(
                    "reason" to error.type.nameBeautified,
                    "detailed_reason" to error.message
                )

                analyticsTracker.trackEvent(
                    AnalyticEventMeta("show_failed", eventInfo),
                    AdType.BANNER
                )
                listener.onShowFailed(error)
                null
            }
        }

        /**
         * Returns null when there is no session or when fetchRewards throws.
         */
        fun checkRewards(): TormeraRewards? {
            return try {
                session?.fetchRewards().also {
                    logger.d("checkRewards - on retrieved $it")
                }
            } catch (e: Exception) {
                // Failures here are not reported to the caller
                null
            }
        }

        /**
         * From IDLE the claim screen is launched on IO. If it is already showing, the listener
         * just gets onRewardScreenShown, and during init or while an ad is showing the call fails
         * with NOT_INITIALIZED or AD_SHOWING.
         */
        fun claimRewards(activity: Activity, listener: ClaimRewardsListener) {
            val applicationContext = activity.applicationContext
            val componentProvider = ComponentRegistry.provider(applicationContext)

            // Synchronously retrieve the analytics tracker
            val analyticsTracker = componentProvider.analyticsTracker()

            // report claim start
            analyticsTracker.countCrAttempt()

            // Failures are tracked with an OFFLINE connection status and then delivered on the
            // main dispatcher, because the coroutine handler runs off the main thread.
            val errorAction = { e: Throwable ->
                val error = if (e is ClaimRewardError) {
                    e
                } else {
                    ClaimRewardError(ClaimRewardError.Type.INTERNAL_ERROR, e.message)
                }
                analyticsTracker.trackEvent(AnalyticEventMeta.ClaimRewardEvents.claimRewardFailed(error), connectionStatus = ConnectionSource.OFFLINE)

                logger.d("onRewardScreenFailed with error: ${error.type.nameBeautified}")

                // Intended to switch thread
                CoroutineScope(dispatcherProvider.main).launch {
                    listener.onRewardScreenFailed(error)
                }
            }

            try {
                // check if SDK is initialized
                if (session == null) {
                    // This failure and the state rejections below go straight to the listener on
                    // the caller's thread, bypassing errorAction, so they log no claim failure
                    // event.
                    listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.NOT_INITIALIZED))
                    return
                }

                when (state) {
                    State.INITIALIZING -> {
                        listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.NOT_INITIALIZED))
                    }

                    State.SHOWING_AD -> {
                        listener.onRewardScreenFailed(ClaimRewardError(ClaimRewardError.Type.AD_SHOWING))
                    }

                    State.SHOWING_CLAIM_REWARD -> {
                        listener.onRewardScreenShown()
                    }

                    State.IDLE -> {
                        // Setting state before the launch makes a call that arrives meanwhile see
                        // SHOWING_CLAIM_REWARD instead of starting a second claim.
                        state = State.SHOWING_CLAIM_REWARD
                        // The handler resets state to IDLE before reporting; without that, a
                        // failed claim would leave later shows and claims blocked.
                        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, throwable -> state = State.IDLE; errorAction(throwable) }).launch {
                            // Calls below can throw ClaimRewardError with types != Internal Error
                            session!!.claimRewards(activity, listener) { state = State.IDLE }
                        }
                    }
                }
            } catch (e: Exception) {
                errorAction(e)
            }
        }

        /**
         * Both synchronizers are stopped before either is disposed; afterwards initialize must run
         * again before banners, ads or claims work.
         */
        fun cleanup() {
            session?.also {
                it.synchronizer.stop()
                it.analyticsSynchronizer.stop()
                it.synchronizer.dispose()
                it.analyticsSynchronizer.dispose()

                it.breathMonitor.cleanup()
            }

            // Blocking and then clearing the subscription lets a later registerNetworkObserver
            // subscribe again.
            ComponentRegistry.networkSubscription?.block()
            ComponentRegistry.networkSubscription = null
            networkObserver = null

            session = null

            state = State.IDLE
        }

        /**
         * The show attempt is counted before any checks, so rejected shows are still counted as
         * attempts.
         */
        private fun showAd(activity: Activity, adType: AdType, listener: ShowListener) {
            val applicationContext = activity.applicationContext
            val componentProvider = ComponentRegistry.provider(applicationContext)

            // Synchronously retrieve the analytics tracker
            val analyticsTracker = componentProvider.analyticsTracker()

            // report show attempt
            analyticsTracker.countShowAttempt(adType)

            // Synchronous rejections and coroutine failures both end here, are logged as
            // show_failed for this adType and are delivered on the main dispatcher.
            val onError = { e: Throwable ->
                val error = e.mapToShowError()
                analyticsTracker.trackEvent(
                    AnalyticEventMeta(
                        "show_failed",
                        hashMapOf(
                            "reason" to error.type.nameBeautified,
                            "detailed_reason" to error.message
                        )
                    ),
                    adType
                )
                CoroutineScope(dispatcherProvider.main).launch {
                    listener.onShowFailed(error)
                }
            }

            try {
                when {
                    session == null -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                    else -> {
                        when (state) {
                            State.INITIALIZING -> throw ShowError(ShowError.Type.NOT_INITIALIZED)
                            State.SHOWING_AD -> throw ShowError(ShowError.Type.ALREADY_SHOWING)
                            State.SHOWING_CLAIM_REWARD -> throw ShowError(ShowError.Type.CLAIM_REWARDS_SCREEN_SHOWING)
                            State.IDLE -> {
                                // Switching state before the launch makes overlapping calls fail
                                // with ALREADY_SHOWING.
                                state = State.SHOWING_AD
                                // The show runs on the main dispatcher, while init and claim work
                                // launch on IO; the handler returns state to IDLE before
                                // reporting.
                                CoroutineScope(
                                    Dispatchers.Main + CoroutineExceptionHandler { _, throwable ->
                                        state = State.IDLE
                                        onError(throwable)
                                    }
                                ).launch {
                                    session!!.show(activity, adType, listener)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Receives the ShowErrors thrown by the state checks above.
                onError(e)
            }
        }
    }
}
