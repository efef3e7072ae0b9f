package io.tormera.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the observers of a monitor; each registration answers the holder whose block removes it.
 */
internal abstract class CallbackHolder<T>(private val logger: Logger2) {
    val observers = ConcurrentHashMap<Any, (T) -> Unit>()

    fun addObserver(observer: (T) -> Unit): BlockHolder {
        val key = Any()
        observers[key] = observer
        return BlockHolder { observers.remove(key) }
    }
}
