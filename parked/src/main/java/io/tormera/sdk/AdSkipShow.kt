/*
 * Drives a show that always requests skipping to completion and passes its errors onward.
 */
package io.tormera.sdk

internal class AdSkipShow(
    context: AdShowController,
    logger: Logger,
) : AdShowBase(context, logger) {

    override val limit: Int = showSettings().limit()

    override fun applyAction(setAction: (ShowAction) -> Unit) {
        setAction(ShowAction.SKIP_TO_COMPLETION)

    }

    override fun onShowError(error: ShowError?) {
        logger.e(TAG) { "onShowError: skipShow = ${showName()} error $error type = ${error?.type}" }
        // A null error is not treated as a failure here; the listener is told the show completed
        // instead.
        if (error != null) notifyShowError(error) else listener.onShowCompleted()
    }
}
