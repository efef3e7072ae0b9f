/*
 * Function object that maps a reward to its id.
 */
package io.tormera.sdk

private object ResultIdSelector : (Reward) -> String {
    override fun invoke(reward: Reward): String = reward.id
}
