/*
 * Holds the claim-reward screen state and moves it from Unavailable through Ready to a success
 * state. handleRewardClaim is the entry point. When offline, it stops both timers, hides the
 * screen and sets Unavailable. When online, it publishes a Ready count, passes the current reward
 * group to the app store manager and, if no claim timeout is running, shows the app sheet and
 * starts the timers. communication and rewards are lateinit and must be set before those calls.
 */
package io.tormera.sdk

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

internal class RewardClaimViewModel(
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val logger: Logger2 = TagLogger(RewardClaimViewModel::class.java.simpleName),
) : ViewModel() {

    val stateEvents = MutableSharedFlow<ClaimState>()
    val isShowing = mutableStateOf(false)
    val claimError = MutableLiveData<ClaimRewardError>()
    val claimStatus = mutableStateOf(ClaimStatus.NONE)
    val pendingRewards = mutableListOf<Reward>()

    private var isClosed = false
    private var isClaimInProgress = false
    private var claimTimeoutTimer: CountdownTimer? = null
    var rewardTimer: CountdownTimer? = null
    var isRewardShown = false

    /** Set while the activity is wired: the connection changes that reach the screen, its end, its close by the user. */
    lateinit var networkToken: BlockHolder
    var isDestroyed = false
    var isClosedByUser = false
    var closeOnTap = false

    lateinit var communication: ClaimRewardActivityCommunication
    lateinit var rewards: List<Reward>

    private var imageLoaderHolder: BlockHolder? = null

    /**
     * The backing field is written at once, but the emit runs later in a new coroutine on
     * mainDispatcher, so state can be read before collectors see it; stateEvents has no replay or
     * buffer, so a value emitted with no active collector is dropped.
     */
    internal var state: ClaimState = ClaimState.Unavailable
        set(value) {
            logger.log("state - value = $value")
            CoroutineScope(mainDispatcher).launch {
                logger.log("state - launch, value = $value")
                stateEvents.emit(value)
            }
            field = value
        }

    /**
     * Hides the screen and stops both timers before the listener is asked to close.
     */
    fun dismissWithListener(closeListener: ClosableScreen) {
        isShowing.value = false
        cancelRewardTimer()
        cancelClaimTimeout()
        isClosed = true
        closeListener.close()
    }

    fun handleRewardClaim(online: Boolean) {
        if (!online) {
            cancelRewardTimer()
            cancelClaimTimeout()
            isShowing.value = false
            state = ClaimState.Unavailable
            return
        }
        val config = communication.configProvider
        val appStoreResult = rewards.first().advertising.targetApp
        val iconUrl = appStoreResult.iconUrl
        val icon: ImageBitmap? =
            iconUrl?.let { url -> communication.imageLoader.instantLoad(url).result.getOrNull() }

        // With the same-reward filter on, rewards with store ids A, A, B count as 2; with it off,
        // they count as 3.
        val rewardCount = if (config.isSameRewardFilterEnabled()) {
            rewards.distinctBy { it.key() }.size
        } else {
            rewards.size
        }

        state = ClaimState.Ready(
            count = rewardCount,
            message = appStoreResult.storeName,
            icon = icon,
        )
        // For A, A, B this gives both A rewards, or only the first when the filter is off, and the
        // last one's ad id is logged; last() throws if the list is empty, as it is when the
        // network monitor reports offline.
        val rewardsToClaim = rewards.filterSameRewards()
        val advertisingId = rewardsToClaim.last().advertising.id
        logger.log("handleRewardClaim - advertisingId = $advertisingId")

        CoroutineScope(mainDispatcher).launch {
            communication.appStoreManager.handleOnlineOpportunity(rewardsToClaim)

            // The sheet and the timeout are set up only while no timeout timer exists;
            // cancelClaimTimeout clears it, so a later call can show the sheet again.
            if (claimTimeoutTimer == null) {
                val pending = if (communication.configProvider.isSameRewardFilterEnabled()) {
                    rewards.distinctBy { it.key() }.size
                } else {
                    rewards.size
                }
                val now = Date().time
                val target = rewards.first().advertising.targetApp
                communication.appSheetDisplayController.showSheet(
                    AppSheetSource.CLAIM_REWARD_SCREEN,
                    target,
                ) {
                    rewards = emptyList()
                    pendingRewards.clear()
                    state = ClaimState.ClaimStateSuccess
                    cancelRewardTimer()
                    cancelClaimTimeout()
                    claimError.value = null
                }
                // With no configured delay, (3 + 1) s gives a 4000 ms timeout, whose finish
                // reports to analytics the time elapsed since now and the pending count.
                val seconds =
                    (communication.configProvider.getMeta()?.claimRewardAutomaticAppSheetDelaySeconds
                        ?: 3) + 1
                claimTimeoutTimer = CountdownTimer(
                    seconds * 1000L,
                    onFinish = {
                        communication.repository.analytics().appSheetClaimTimerTimeoutCompleted(
                            duration = Date().time - now,
                            rewardsCount = pending,
                            targetStoreId = target.storeId,
                        )
                    },
                )
                claimTimeoutTimer?.start()
            }

            if (communication.configProvider.isRewardTimerEnabled()) {
                if (rewardTimer == null) {
                    // Uses the same default delay but without the extra second, 3 s, so with equal
                    // settings this timer ends before the timeout and sets RewardSuccess.
                    val delay =
                        communication.configProvider.getMeta()?.claimRewardAutomaticAppSheetDelaySeconds
                            ?: 3
                    rewardTimer = CountdownTimer(
                        delay * 1000L,
                        onFinish = {
                            state = ClaimState.RewardSuccess
                            isRewardShown = true
                        },
                    )
                    rewardTimer?.start()
                }
            }
        }
    }

    fun isOnline() = communication.networkMonitor.state.connected

    /**
     * Takes the last reward of the current group and dismisses the screen when there is none,
     * including when offline.
     */
    fun claimNextReward(closeListener: ClosableScreen) {
        CoroutineScope(mainDispatcher).launch {
            val next = rewards.filterSameRewards().lastOrNull()
            if (next == null) {
                dismissWithListener(closeListener)
            } else {
                withContext(mainDispatcher) {
                    RewardClaimer2(
                        viewModel = this@RewardClaimViewModel,
                        matchedReward = next,
                        onDismiss = closeListener,
                    )
                }
            }
        }
    }

    /**
     * Offline or empty input gives an empty list; otherwise it returns the first reward and every
     * other reward with the same store id, or only the first when the filter is off.
     */
    fun List<Reward>.filterSameRewards(): List<Reward> {
        return if (isOnline().not()) {
            return emptyList()
        } else if (isEmpty()) {
            emptyList()
        } else {
            val first = first()
            if (communication.configProvider.isSameRewardFilterEnabled()) {
                this.filter { it.key() == first.key() }
            } else {
                listOf(first)
            }
        }
    }

    /**
     * Hides the screen; with claim set, claimNextReward may also close it if no reward is left.
     */
    fun dismissWithOptionalClaim(closeListener: ClosableScreen, claim: Boolean) {
        isShowing.value = false
        if (claim) {
            claimNextReward(closeListener)
        }
    }

    fun cancelRewardTimer() {
        rewardTimer?.cancel()
        rewardTimer = null
    }

    fun cancelClaimTimeout() {
        claimTimeoutTimer?.cancel()
        claimTimeoutTimer = null
    }
}
