package io.tormera.sdk

/**
 * A background worker that BreathMonitor's changes drive: start follows them, stop pauses, dispose lets go of them.
 */
internal interface Synchronizer {
    fun start()

    fun stop()

    /**
     * Unlike stop, dispose lets go of BreathMonitor's changes for good.
     */
    fun dispose()
}
