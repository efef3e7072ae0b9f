package io.tormera.sdk

import android.app.Activity
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The claim screens' communications, registered before ClaimRewardActivity starts and found by the id its intent
 * carries; released as the screen ends.
 */
internal object ClaimRewardIntentParser {
    val registry = CopyOnWriteArrayList<ClaimRewardActivityCommunication>()

    /** Throws IllegalStateException when the intent carries no id or none is registered under it. */
    fun fromIntent(intent: Intent): ClaimRewardActivityCommunication {
        val id = checkNotNull(intent.getStringExtra("CLAIM_REWARD_ID_INTENT_KEY")) { "Claim reward communication id null" }
        return checkNotNull(registry.firstOrNull { it.id == id }) { "Communication for claim reward null" }
    }

    fun release(communication: ClaimRewardActivityCommunication) {
        registry.remove(communication)
    }
}

/** What the claim screen shows: its texts, its button's label, style and count, and the app's icon. */
internal data class ClaimRewardViewState(
    val title: String,
    val subtitle: String,
    val buttonLabel: String,
    val style: ButtonStyle,
    val badge: Int?,
    val icon: ImageBitmap?,
)

/** The claim screen's state: offline, ready to claim, claimed through the app sheet, or the reward shown. */
internal sealed class ClaimState {
    object Unavailable : ClaimState()

    class Ready(val count: Int, val message: String, val icon: ImageBitmap?) : ClaimState()

    object ClaimStateSuccess : ClaimState()

    object RewardSuccess : ClaimState()
}

/** Whether the claim screen's close button shows over it. */
internal enum class ClaimStatus { NONE, CLOSE }

/** A screen that the claim flow closes. */
internal interface ClosableScreen {
    fun closeAfterDelay()

    fun close() = closeAfterDelay()
}

/** The claim screen follows the connection: offline it waits, back online it is ready again. */
internal class NetworkTokenCallback(private val viewModel: RewardClaimViewModel) : (NetworkMonitor.NetworkState) -> Unit {
    override fun invoke(state: NetworkMonitor.NetworkState) {
        CoroutineScope(viewModel.mainDispatcher).launch { viewModel.handleRewardClaim(state.connected) }
    }
}

/**
 * Claims the rewards the screen shows, as claimNextReward claims the next; the app's store page opens where its store
 * sheet would cover the screen (no sheet is built), as the end screen's install opens it.
 */
internal suspend fun List<Reward>.claimRewards(viewModel: RewardClaimViewModel, activity: Activity, closeListener: ClosableScreen) {
    activity.openStore(last().advertising)
    RewardClaimer2(viewModel, last(), closeListener)
}

/** Rewards of one app are claimed, and counted, together. */
internal fun ConfigProvider.isSameRewardFilterEnabled() = getMeta()?.claimRewardCombineRewardsEnabled ?: false

/** The reward is shown once the automatic app sheet's delay has run. */
internal fun ConfigProvider.isRewardTimerEnabled() = getMeta()?.claimRewardAutomaticAppSheetEnabled ?: false

internal fun EventTracker.appSheetClaimTimerTimeoutCompleted(duration: Long, rewardsCount: Int, targetStoreId: String) =
    trackEvent(
        AnalyticEventMeta(
            "appsheet_claim_timer_timeout_completed",
            hashMapOf("duration" to duration.toString(), "count" to rewardsCount.toString(), "store_id" to targetStoreId),
        ),
    )
