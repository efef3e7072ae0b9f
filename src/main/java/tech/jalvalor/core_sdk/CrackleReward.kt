package tech.jalvalor.core_sdk

/**
 * Represents a generic reward.
 *
 * @property amount The quantity of the reward. Defaults to 1.
 * @property type The type of the reward, e.g., "Coins". Defaults to an empty string.
 * @constructor Creates an instance of a reward.
 */
data class CrackleReward(
    val amount: Int = 1,
    val type: String = ""
)
