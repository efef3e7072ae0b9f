/*
 * Finds the Prebid InterstitialVideo behind a displayed interstitial and reports it to the ad
 * lifecycle. startLoading first searches the foreground activity for up to one second. If nothing
 * is found it moves to the main thread and reads the video through the exposeId's
 * interstitialController, bidInterstitialView and interstitialVideo fields. If that read also
 * gives null, it searches the VAST dialog for up to 40 seconds. Each launched coroutine keeps its
 * Job in its own field so that cancelJobs can stop all three.
 */
package p.haeg.mediation

import android.os.Looper
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.prebid.mobile.api.rendering.InterstitialView
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo

class InterstitialVideoLoader(
    private val adNetworkParams: AdNetworkParams,
    private val adFormatConfig: AdConfig?,
) {

    private val pollInterval = 1.toDuration(DurationUnit.SECONDS)

    private val timeout = 40.toDuration(DurationUnit.SECONDS)

    private var loadJob: Job? = null
    private var dialogJob: Job? = null
    private var videoJob: Job? = null

    fun startLoading(exposeId: Any?) {
        // Without the InterstitialVideo class on the classpath nothing is launched and loadJob
        // stays unchanged.
        val canSearch = ClassUtils.isClassPresent("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")
        if (!canSearch) return

        loadJob = adNetworkParams.coroutineScope.launch {
            // Null here means either the one-second limit ran out or the search found nothing;
            // both cases fall through to loadOnMainThread.
            val video = withTimeoutOrNull(pollInterval) {
                val activity = ForegroundActivityManager.GetActivity() ?: ReflectionUtils3.getTopActivity()
                // A depth of 3 is used when there is no config, no interstitial details or no
                // vastMD.
                val maxDepth = adFormatConfig?.getInterstitialDetails()?.vastMD ?: 3
                ReflectionHelper.findVideoByClass(InterstitialVideo::class.java, activity, maxDepth)
            }
            // The coroutine's isActive is passed so that a job cancelled during the search
            // dispatches nothing.
            if (video != null) notifyIfActive(video) { isActive }
            else loadOnMainThread(exposeId)
        }
    }

    private fun loadOnMainThread(exposeId: Any?) {
        // When already on the main thread the work runs directly and dialogJob is not set.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOrWait(exposeId)
        } else {
            dialogJob = adNetworkParams.coroutineScope.launch(Dispatchers.Main) {
                // If cancelJobs ran between launch and dispatch to Main, this stops before any
                // search.
                ensureActive()
                showOrWait(exposeId)
            }
        }
    }

    private fun showOrWait(exposeId: Any?) {

        val video = findVideo(exposeId)
        if (video != null) notifyIfActive(video)
        else awaitVideoWithTimeout(exposeId) { notifyIfActive(it) }
    }

    private fun findVideo(exposeId: Any?): InterstitialVideo? = runCatchingOrNull {
        val pmiciExists = ClassUtils.isClassPresent("org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface")
        // InterstitialView is only checked when the controller interface is present.
        val pmivExists = pmiciExists && ClassUtils.isClassPresent("org.prebid.mobile.api.rendering.InterstitialView")
        if (!pmiciExists || !pmivExists || exposeId == null) return@runCatchingOrNull null

        // Each later step runs only if the one before gave a non-null value, so any missing field
        // ends the chain with null.
        val pmici = ReflectionUtils3.readField(
            exposeId, "interstitialController",
            PrebidMobileInterstitialControllerInterface::class.java
        )

        val bidView = pmici?.let {
            ReflectionUtils3.readFieldValue(it, "bidInterstitialView", InterstitialView::class.java)
        }

        bidView?.let {
            ReflectionUtils3.readFieldValue(it, "interstitialVideo", InterstitialVideo::class.java)
        }

    }

    // Searches the VAST dialog for its video on the main thread and passes the result, or null on timeout, to onFound
    private fun awaitVideoWithTimeout(exposeId: Any?, onFound: (Any?) -> Unit) {
        videoJob = adNetworkParams.coroutineScope.launch(Dispatchers.Main) {
            // Unlike the first search, a missing vastMD is passed on as null rather than
            // defaulting to 3.
            val video = withTimeoutOrNull(timeout) {
                ensureActive()
                val depth = adFormatConfig?.getDialogDetails()?.vastMD
                ReflectionHelper.findVideoByType(
                    AdObjectType.PREBID_INTERSTITIAL_VAST_DIALOG,
                    InterstitialVideo::class.java, exposeId, depth
                )
            }
            // Cancellation during the search or at the timeout stops here, before onFound is
            // called.
            ensureActive()
            onFound(video)
        }
    }

    /**
     * Both events are dispatched with the same object, player data first, and a null dialog
     * dispatches nothing.
     */
    private fun notifyIfActive(dialog: Any?, isCoroutineActive: () -> Boolean = { true }) {
        if (!isCoroutineActive()) return
        dialog?.let {
            adNetworkParams.lifecycle.dispatch(AdLifecycleEvent.ON_AD_PLAYER_DATA_READY, it)
            adNetworkParams.lifecycle.dispatch(AdLifecycleEvent.ON_AD_DIALOG_DISPLAYED, it)
        }
    }


    /**
     * Each job is nulled after cancel, so repeated calls are harmless.
     */
    fun cancelJobs() {
        loadJob?.cancel()
        loadJob = null
        dialogJob?.cancel()
        dialogJob = null
        videoJob?.cancel()
        videoJob = null
    }
}
