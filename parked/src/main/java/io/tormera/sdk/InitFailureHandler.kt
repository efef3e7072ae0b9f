/*
 * Turns an initialization failure into an "initialize_failed" analytics event and a failure
 * callback to the integrator. SDK and ad exceptions supply their own reason, any other throwable
 * is first converted by ErrorMapper, and the listener is then called on the main dispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InitFailureHandler(
    private val analytics: AnalyticsTracker,
    private val initListener: InitializationListener
) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        TormeraAds.logger.println("Error handler investigating the error of type ${error.javaClass.simpleName}...")

        // Both SDK exception branches read the reason straight from the exception's type; any
        // other error uses the mapped error's beautified type name.
        val eventParams =
            when (error) {
                is SdkException -> {
                    hashMapOf(
                        "reason" to error.type.reason,
                        "detailed_reason" to error.message
                    )
                }
                is AdException -> {
                    hashMapOf(
                        "reason" to error.type.reason,
                        "detailed_reason" to error.message
                    )
                }
                else -> {
                    val ourError = ErrorMapper.map(error)

                    hashMapOf(
                        "reason" to ourError.type.nameBeautified,
                        "detailed_reason" to ourError.message
                    )
                }
            }

        analytics.enqueue(
            AnalyticEventMeta(
                "initialize_failed",
                eventParams
            )
        )

        // The listener call is launched in a fresh scope, so it runs on the main dispatcher
        // whatever thread invoked the handler.
        CoroutineScope(TormeraAds.dispatcherProvider.main).launch {
            initListener.onInitializationFailed(ErrorMapper.map(error))
        }
    }
}
