/*
 * Runs start, stop or dispose on every child synchronizer, in list order. If one child throws, the
 * children after it are not called.
 */
package io.tormera.sdk

internal data class DataSynchronizerGroup(val synchronizers: List<Synchronizer>) : Synchronizer {

    override fun start() {
        for (adDataProvider in synchronizers) {
            adDataProvider.start()
        }
    }

    override fun stop() {
        for (adDataProvider in synchronizers) {
            adDataProvider.stop()
        }
    }

    override fun dispose() {
        for (adDataProvider in synchronizers) {
            adDataProvider.dispose()
        }
    }
}
