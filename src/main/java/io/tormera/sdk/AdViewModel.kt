/*
 * Holds the state of a video ad screen: as the player's PlaybackListener it turns progress into
 * one-time quartile events and completion tracking, and it routes skip, display and claim-later
 * actions through fullscreenBehaviour. Compose states carry dialog, loading and end-screen
 * visibility, while updateState rebuilds AppInstallMeta from communication's config, rewards,
 * image loader and network monitor. Most methods read the lateinit fields (communication,
 * adPlayer, skipEnabledTimer, networkToken, fullscreenBehaviour, adId), so these must be assigned
 * first, and isWired checks only communication. getAppInstallMeta throws until updateState has run
 * once.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.math.round

internal class AdViewModel : ViewModel(), PlaybackListener {
    val logger = TagLogger(AdViewModel::class.java.simpleName)
    /**
     * Created by the first updateState call; before that, reading it through getAppInstallMeta
     * throws, while getAppInstallMetaOrNull returns null.
     */
    private lateinit var _appInstallMeta: MutableState<AppInstallMeta>

    val endScreenVisible: MutableState<Boolean> = mutableStateOf(false)
    val skipDialogVisible: MutableState<Boolean> = mutableStateOf(false)
    val loadingVisible: MutableState<Boolean> = mutableStateOf(false)
    var finished: MutableState<Boolean> = mutableStateOf(false)
    var completed: MutableState<Boolean> = mutableStateOf(false)
    val showError = MutableLiveData<ShowError>()
    val canSkip: MutableState<Boolean> = mutableStateOf(false)
    var skipEnabled: MutableState<Boolean> = mutableStateOf(false)
    val showLoseRewardDialog: MutableState<Boolean> = mutableStateOf(false)
    val showCloseConfirmation: MutableState<Boolean> = mutableStateOf(false)

    /** Taps on the playing video lead to the store where the manifest enables it. */
    val isAdDisplayed: Boolean
        get() = communication.configProvider.getMeta()?.isFullscreenCTAEnabled == true

    fun getAppInstallMeta(): State<AppInstallMeta> = _appInstallMeta

    fun getAppInstallMetaOrNull(): AppInstallMeta? = if (::_appInstallMeta.isInitialized) _appInstallMeta.value else null

    /** Whether AdActivity has wired the model to its ad (it outlives a re-created activity). */
    fun isWired() = ::communication.isInitialized
    var claimed = false
    var claimedLater = false

    var showType: AdSize? = null
        private set

    lateinit var adId: String

    lateinit var adPlayer: Player

    private var pendingTimer: CountdownTimer? = null

    lateinit var skipEnabledTimer: CountdownTimer

    lateinit var networkToken: BlockHolder

    lateinit var fullscreenBehaviour: FullscreenBehaviour

    /**
     * Counts the playback events already sent, from 0 up to 4, so that each of START and the three
     * quartiles is tracked at most once.
     */
    private var progressStage = 0

    var aborted = false

    lateinit var communication: AdCommunication

    fun pause() {
        adPlayer.pause()
        skipEnabledTimer.pause()
    }

    fun resume() {
        adPlayer.resume()
        skipEnabledTimer.resume()
    }

    fun reportEvents() {
        communication.impressionTracker.trackImpression()
    }

    fun abort() {
        logger.d { "#abort #showAd" }
        val repository = communication.repository
        repository.analytics().trackAdEvent(
            AnalyticEventMeta(
                "show_aborted",
                payload = hashMapOf("reason" to ShowError.Type.SKIPPED.nameBeautified)
            ),
            communication.playerAdItem, null, null, Priority.MEDIUM
        )
        repository.events().track(
            AdEventType.SKIP,
            communication.playerAdItem, null, null
        )
        // Set before finishEndScreen, which marks the ad finished, so later onProgress and
        // onFinish calls return early and no VIDEO_END is tracked after a skip.
        aborted = true
        fullscreenBehaviour.showError = ShowError(ShowError.Type.SKIPPED)
        finishEndScreen()
    }

    fun onSkipClick() {
        logger.d { "#onSkipClick #showAd" }
        // Taps are ignored while skipping is disabled or while the FULLSCREEN end screen is
        // showing.
        if (skipEnabled.value.not()) return
        if (showType == AdSize.FULLSCREEN) return
        // Once the skip timer has run 30 000 ms, the skip closes the end screen directly with no
        // confirmation; earlier taps go through confirmSkip.
        if (skipEnabledTimer.elapsed >= 30_000L) {
            finishEndScreen()
            return
        }
        fullscreenBehaviour.confirmSkip { decision ->
            when (decision) {
                SkipDecision.LOWER -> abort()
                // Pausing first and then setting endScreenVisible makes updateState pick the
                // FULLSCREEN layout.
                SkipDecision.EXPAND -> {
                    pause()
                    endScreenVisible.value = true
                    updateState()
                }
                SkipDecision.CONFIRM -> {
                    pause()
                    showLoseRewardDialog.value = true
                }
                else -> Unit
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Without wiring, the lateinit player, token and behaviour would throw on access, so there
        // is nothing to release.
        if (!::communication.isInitialized) return
        adPlayer.release()
        networkToken.block()
        fullscreenBehaviour.onDestroy()
    }

    override fun onProgress(position: Float, el: Float) {
        if (finished.value) return
        // For example, position 7.5 of el 30 gives 0.25, which emits FIRST_QUARTILE when stage is
        // 1.
        val progress = magic(position / el)
        val adItem = communication.playerAdItem
        val repository = communication.repository
        val stage = progressStage
        // Only the current stage is compared, so one call advances at most one step; a jump from 0
        // to 0.8 sends START now and each quartile on the following calls.
        val playbackProgress = when {
            stage == 0 && progress > 0 -> {
                progressStage += 1
                PlaybackProgress.START
            }
            stage == 1 && progress >= 0.25 -> {
                progressStage += 1
                PlaybackProgress.FIRST_QUARTILE
            }
            stage == 2 && progress >= 0.5 -> {
                progressStage += 1
                PlaybackProgress.MIDPOINT
            }
            stage == 3 && progress >= 0.75 -> {
                progressStage += 1
                PlaybackProgress.THIRD_QUARTILE
            }
            else -> {
                null
            }
        }

        if (playbackProgress != null) {
            logger.d { "onPlaying - ${playbackProgress.name}" }
            repository.events().track(
                playbackProgress.eventType,
                adItem, null, null
            )
            repository.analytics().trackAdEvent(
                AnalyticEventMeta(
                    "show_playback",
                    payload = hashMapOf("event" to playbackProgress.event.raw())
                ), adItem, null, null, Priority.MEDIUM
            )
            communication.showListener.onShowPlaybackEvent(playbackProgress.event)

            // fullscreenBehaviour is told of the start only once, on the first positive progress.
            if (playbackProgress == PlaybackProgress.START) {
                fullscreenBehaviour.onStart()
            }
        }
    }

    // Rounds to two decimal places
    private fun magic(num: Float): Double {
        var p = 1.0
        repeat(2) { p *= 10 }
        return round(num * p) / p
    }

    override fun onFinish() {
        // finishEndScreen also sets finished, so this guard prevents a second completion report
        // after a skip, an abort or a repeat callback.
        if (finished.value) return
        logger.d { "onFinish - adId = $adId" }
        finished.value = true
        val repository = communication.repository
        val adItem = communication.playerAdItem
        repository.analytics().trackAdEvent(
            AnalyticEventMeta(
                "show_complete",
                payload = hashMapOf("reason" to "")
            ), adItem, null, null, Priority.MEDIUM
        )
        repository.events().track(
            AdEventType.VIDEO_END,
            adItem, null, null
        )
        completed.value = true
        fullscreenBehaviour.onCompletion()
        // The end screen takes the place of the video.
        updateState()
    }

    override fun onError(showError: ShowError) {
        logger.d { "onError - adId = $adId, ${showError.type}" }
        fullscreenBehaviour.showError = showError
        // The same error goes both to the behaviour and to LiveData observers of showError.
        this.showError.value = showError
    }

    /**
     * The default reads the network monitor at call time, so callers can pass a known connectivity
     * value instead.
     */
    fun updateState(isOnline: Boolean = communication.networkMonitor.state.connected) {
        // The end screen uses the FULLSCREEN layout after playback has finished, or once a skip
        // opened it.
        val showType = if (finished.value || endScreenVisible.value) AdSize.FULLSCREEN else AdSize.SMALL
        this.showType = showType
        // The icon is loaded only when the target app has an iconUrl; if there is no icon or the
        // load gives no value, iconBitmap stays null.
        val icon = communication.playerAdItem.advertising.targetApp.takeIf {
            it.iconUrl != null
        }?.let { advertising ->
            communication.imageLoader.instantLoad(advertising.iconUrl!!)
        }
        val rewardsCount = communication.rewardsManager.getUnclaimedRewards().size
        // A missing config meta counts as enabled, but only REWARDED ads can show the online
        // claim.
        val canClaimOnline =
            (communication.configProvider.getMeta()?.adCompletionClaimOnlineCtaEnabled ?: true) &&
            communication.playerAdItem.adType == AdType.REWARDED
        val targetApp = communication.playerAdItem.advertising.targetApp
        val meta = AppInstallMeta(
            viewType = showType,
            isOnline = isOnline,
            isClaimRewardOnlineEnabled = canClaimOnline,
            iconBitmap = icon?.result?.getOrNull(),
            unclaimedRewards = rewardsCount,
            storeProduct = StoreProduct(targetApp.storeId, targetApp.storeName, null),
        )
        // The existing state object is updated in place, so anyone already holding the State from
        // getAppInstallMeta sees the new meta.
        if (::_appInstallMeta.isInitialized) {
            _appInstallMeta.value = meta
        } else {
            _appInstallMeta = mutableStateOf(meta)
        }
    }

    fun cancelPendingTimer() {
        pendingTimer?.pause()
        pendingTimer = null
    }

    /**
     * claimedLater is set before handing off, and the claim is reported with the AUTO click
     * source.
     */
    fun onClaimLater(activity: Activity) {
        logger.d { "onClaimLaterClick - adId = $adId" }
        cancelPendingTimer()
        claimedLater = true

        fullscreenBehaviour.claimLater(
            activity = activity,
            clickSource = ClickSource.AUTO,
        )
    }

    fun displayAd(activity: Activity, adSize: AdSize) {
        logger.d { "displayAd - adId = $adId, $adSize" }
        // The end screen's click source is ENDSCREEN and the small overlay's is OVERLAY.
        val clickSource = when(adSize) {
            AdSize.FULLSCREEN -> ClickSource.ENDSCREEN
            AdSize.SMALL -> ClickSource.OVERLAY
        }
        fullscreenBehaviour.display(activity = activity, clickSource = clickSource)
        cancelPendingTimer()
    }

    fun show(activity: Activity, adSize: AdSize) {
        logger.d { "#show #showAd" }
        displayAd(
            activity = activity,
            adSize = adSize,
        )
        // When offline, the ad is still shown, but playback and the skip timer pause and the skip
        // dialog opens.
        if (communication.networkMonitor.state.connected.not()) {
            pause()
            skipDialogVisible.value = true
        }
    }

    /**
     * Marks the ad as finished and completed and hides the end screen; the playback guards then
     * ignore later progress and finish callbacks.
     */
    fun finishEndScreen() {
        logger.d { "#finishEndScreen #showAd" }
        finished.value = true
        completed.value = true
        endScreenVisible.value = false
    }
}
