/*
 * Int callback that ignores its argument: each call checks condition, then passes value to onTrue
 * or calls onFalse.
 */
package tech.jalvalor.core_sdk.core

class ConditionalIntAction(
    val condition: () -> Boolean,
    val onTrue: (Int) -> Unit,
    val value: Int,
    val onFalse: () -> Unit
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        if (condition()) onTrue(value) else onFalse()
    }
}
