/*
 * Passes each list string, in order, to the handler's suspending handle call.
 */
package io.tormera.sdk

suspend fun forEachSuspend(handler: AsyncStringHandler, list: List<String>) {
    list.forEach { handler.handle(it) }
}
