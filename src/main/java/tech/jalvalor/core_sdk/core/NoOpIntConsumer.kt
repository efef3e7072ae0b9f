/*
 * Shared (Int) -> Unit that discards every value it receives.
 */
package tech.jalvalor.core_sdk.core

object NoOpIntConsumer : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
