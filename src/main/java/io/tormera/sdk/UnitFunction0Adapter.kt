/*
 * Wraps a no-argument callback as a function object that forwards each call to it.
 */
package io.tormera.sdk

internal class UnitFunction0Adapter(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() = callback()
}
