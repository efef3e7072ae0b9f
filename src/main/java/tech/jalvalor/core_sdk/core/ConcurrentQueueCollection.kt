package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A [MutableCollection] wrapper over a [ConcurrentLinkedQueue] that supports
 * Kotlinx Serialization via a custom [ConcurrentQueueSerializer].
 */
@Serializable(with = ConcurrentQueueSerializer::class)
class ConcurrentQueueCollection<T>(
    val queue: ConcurrentLinkedQueue<T>
) : MutableCollection<T> by queue {
    /**
     * The capacity argument is ignored; ConcurrentLinkedQueue is unbounded.
     */
    constructor(capacity: Int) : this(ConcurrentLinkedQueue())

    constructor() : this(0)
}
