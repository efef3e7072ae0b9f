/*
 * Runs AsyncSynchronizer.synchronize for one service and request as a suspend call.
 */
package io.tormera.sdk

class ServiceCallSuspend(private val service: AsyncSynchronizer, private val request: NetworkType) {

    suspend fun call() {
        AsyncSynchronizer.synchronize(service, request)
    }
}
