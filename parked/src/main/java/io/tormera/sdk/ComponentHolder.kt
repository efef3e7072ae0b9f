/*
 * Holds four late-assigned components and releases them together. If any one was never assigned,
 * releaseAll throws before any release runs.
 */
package io.tormera.sdk

class ComponentHolder(
    private val logger: Logger
) : AdRepository {
    override lateinit var advertising: AdRequest
    override lateinit var event: EventRecorder
    override lateinit var reward: AdItemHandler
    override lateinit var analytics: EventTracker

    override fun releaseAll() {
        listOf(advertising, event, reward, analytics).forEach {
            it.releaseAll()
        }
    }
}
