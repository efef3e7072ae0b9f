@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.tormera.sdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Resumes RewardClaimer.claimReward with the stored result
internal class ContinuationOwner(
    val claimer: RewardClaimer,
    continuation: Continuation<Any?>,
) : ContinuationImpl(continuation) {
    var stateFlags = 0
    var cachedValue: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result is rethrown here, so the failure reaches the caller.
        this.result = result.getOrThrow()
        // Setting the sign bit marks this continuation as resumed, so claimReward knows to
        // continue from its stored state instead of starting over.
        this.stateFlags = this.stateFlags or Int.MIN_VALUE
        return claimer.claimReward(null, this)
    }
}
