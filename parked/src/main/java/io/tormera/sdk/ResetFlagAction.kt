/*
 * A function object that clears the owner's inProgress flag whenever it is invoked.
 */
package io.tormera.sdk

internal class ResetFlagAction(
    private val owner: ManifestSynchronizer
) : () -> Unit {
    override fun invoke() {
        with(owner) {
            inProgress.set(false)
        }
    }
}
