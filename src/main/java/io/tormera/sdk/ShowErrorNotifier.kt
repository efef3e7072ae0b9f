/*
 * Holds one listener and one show error so the failure can be reported later.
 */
package io.tormera.sdk

internal class ShowErrorNotifier(private val listener: ShowListener, private val error: ShowError) {

    fun notifyShowFailed() {
        listener.onShowFailed(error)
    }
}
