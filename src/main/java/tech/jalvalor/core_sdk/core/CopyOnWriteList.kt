package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A [MutableList] wrapper backed by a [CopyOnWriteArrayList] that supports
 * Kotlinx Serialization via a custom [CopyOnWriteListSerializer].
 */
@Serializable(with = CopyOnWriteListSerializer::class)
class CopyOnWriteList<T>(
    val backing: CopyOnWriteArrayList<T>
) : MutableList<T> by backing {
    /**
     * Wraps a copy of the given list, so later changes to the source do not show here.
     */
    object ListFactory {
        fun <T> fromList(list: List<T>): CopyOnWriteList<T> {
            return CopyOnWriteList(CopyOnWriteArrayList(list))
        }
    }

    /**
     * The capacity argument is ignored; the backing list always starts empty.
     */
    constructor(capacity: Int) : this(CopyOnWriteArrayList())

    constructor() : this(0)
}

val <T> CopyOnWriteList<T>.items: List<T> get() = backing
val <T> CopyOnWriteList<T>.values: List<T> get() = backing
