package io.tormera.sdk

/**
 * Answers TormeraAds.initialize on the main thread.
 */
interface InitializationListener {
    fun onInitialized()

    /**
     * Called instead of onInitialized, also on the main thread.
     */
    fun onInitFailed(error: InitError)
}
