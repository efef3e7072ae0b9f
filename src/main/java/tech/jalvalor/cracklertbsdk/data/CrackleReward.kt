package tech.jalvalor.cracklertbsdk.data

/**
 * What a rewarded ad grants the user.
 */
data class CrackleReward(
    val amount: Int,
    val label: String
)
