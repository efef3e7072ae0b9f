/*
 * Opens the claim-reward screen after two checks: the device must be connected and at least one
 * reward must be unclaimed. Either failure throws ClaimRewardError before anything is registered
 * or launched. Otherwise the unclaimed rewards, the listener, onComplete and the shared
 * dependencies are bundled into a ClaimRewardActivityCommunication under a random id. That bundle
 * is added to ClaimRewardIntentParser.registry, and the intent carries only the id. The launch
 * work runs on mainDispatcher: it tracks an analytics event, notifies the listener, adds the
 * cutout-mode and orientation extras, and starts ClaimRewardActivity.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.view.Window
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClaimRewardController internal constructor(
    private val networkMonitor: NetworkMonitor,
    private val repository: AdRepository,
    private val rewardsManager: RewardsManager,
    private val appStoreManager: AppStoreManager,
    private val appSheetDisplayController: AppSheetDisplayController,
    private val configProvider: ConfigProvider,
    private val imageLoader: ImageLoader,
    private val logger: Logger2,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {

    /**
     * Monitoring starts once per controller, at construction, so networkMonitor.state can be read
     * from the first call onward.
     */
    init {
        networkMonitor.startMonitoring()
    }

    /**
     * Check failures reach the caller as exceptions. The function returns as soon as the launch is
     * scheduled, not when the screen appears. onComplete is not called here; it is handed to the
     * communication as closed.
     */
    suspend fun showClaimRewardScreen(
        activity: Activity,
        listener: ClaimRewardsListener,
        onComplete: () -> Unit,
    ) {
        logger.d("showClaimRewardScreen invoked, checking for network connection...")
        if (!networkMonitor.state.connected) {
            logger.d("Claim reward error: ${ClaimRewardError.Type.NO_CONNECTION}")
            throw ClaimRewardError(ClaimRewardError.Type.NO_CONNECTION)
        }

        // Only rewards whose claimed flag equals false are kept and passed to the screen.
        val rewards = rewardsManager.loadRewards().filter { it.claimed == false }
        if (rewards.isEmpty()) {
            logger.d("Claim reward error: ${ClaimRewardError.Type.NO_UNCLAIMED_REWARDS}")
            throw ClaimRewardError(ClaimRewardError.Type.NO_UNCLAIMED_REWARDS)
        }

        // A fresh UUID per call gives each call its own registry entry. The same string is put
        // into the intent below.
        val communicationId = UUID.randomUUID().toString()
        val communication =
            ClaimRewardActivityCommunication(
                networkMonitor = networkMonitor,
                configProvider = configProvider,
                appStoreManager = appStoreManager,
                appSheetDisplayController = appSheetDisplayController,
                repository = repository,
                rewardsManager = rewardsManager,
                rewards = rewards,
                listener = listener,
                imageLoader = imageLoader,
                closed = onComplete,
                id = communicationId,
            )
        // Registration happens before the launch coroutine is started, so the entry already exists
        // when the intent carrying its id is sent.
        ClaimRewardIntentParser.registry.add(communication)
        logger.d("calling onRewardScreenShown callback...")
        // This is a new, unowned scope on every call, so the launch is not tied to the caller's
        // lifecycle. Failures inside it do not propagate back to the caller.
        CoroutineScope(mainDispatcher).launch {
            repository.analytics().trackEvent(
                AnalyticEventMeta.ClaimRewardEvents.crSuccess,
                connectionStatus = ConnectionSource.OFFLINE,
            )
            listener.onRewardScreenShown()

            logger.d("starting ClaimRewardActivity")
            val intent =
                Intent(activity, ClaimRewardActivity::class.java).apply {
                    putExtra("CLAIM_REWARD_ID_INTENT_KEY", communication.id)
                }
            // Display cutout mode of the calling activity's window, only read on API 30 and up
            var displayCutoutMode: Int? = null
            if (Build.VERSION.SDK_INT >= 30) {
                var context: Context = activity
                var window: Window? = null
                // The loop walks the ContextWrapper chain until it reaches an Activity. It stops
                // with window still null if it meets a context that is not a wrapper.
                while (true) {
                    if (context is Activity) {
                        window = context.window
                        break
                    }
                    if (context !is ContextWrapper) break
                    context = context.baseContext
                }
                // The value stays null below API 30 or when no window was found.
                displayCutoutMode = window?.attributes?.layoutInDisplayCutoutMode
            }
            intent.putExtra("pAOKCM", displayCutoutMode)
            // Adds the orientation extra that BaseActivity.onCreate reads when the new screen is
            // created.
            BaseActivity.applyOrientation(
                intent,
                activity,
            )
            activity.startActivity(intent)
        }
    }
}
