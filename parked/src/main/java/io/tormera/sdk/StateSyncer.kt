package io.tormera.sdk

class StateSyncer(private val model: AdShowViewModel) {

    // Copies the closeable flag from the shared state into the view model.
    fun sync() {
        model.isCloseable.value = model.communication.state.value.closeable
        // Runs after the flag is copied, so any pending timer is cancelled once the closeable
        // state is known.
        model.cancelPendingTimer()
    }
}
