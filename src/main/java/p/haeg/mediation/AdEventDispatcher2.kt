package p.haeg.mediation

/** One ad's event bus: each event reaches the handlers subscribed to it, in order. */
internal class AdEventDispatcher2 {
    private val handlers = mutableMapOf<AdLifecycleEvent, MutableList<(Any?) -> Unit>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> subscribe(event: AdLifecycleEvent, handler: (T) -> Unit) {
        // The cast erases T: send an event only payloads of its handlers' type, or the call fails
        // with ClassCastException.
        handlers.getOrPut(event) { mutableListOf() }.add(handler as (Any?) -> Unit)
    }

    fun <T> unsubscribe(event: AdLifecycleEvent, handler: (T) -> Unit) {
        handlers[event]?.remove(handler)
    }

    fun sendEvent(event: AdLifecycleEvent, payload: Any?) {
        // Iterates a copy, so a handler may subscribe or unsubscribe while the event is being
        // sent.
        handlers[event]?.toList()?.forEach { it(payload) }
    }
}
