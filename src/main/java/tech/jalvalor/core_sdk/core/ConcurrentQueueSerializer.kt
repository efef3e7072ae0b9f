/*
 * Lets ConcurrentQueueCollection be serialized as a plain list of its elements. Serializing copies
 * the queue into a list, and deserializing reads a list and wraps a new ConcurrentLinkedQueue
 * around it, so the descriptor is the list's.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.concurrent.ConcurrentLinkedQueue

class ConcurrentQueueSerializer<T>(
    elementSerializer: KSerializer<T>,
) : KSerializer<ConcurrentQueueCollection<T>> {
    private val listSerializer = ListSerializer(elementSerializer)
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): ConcurrentQueueCollection<T> {
        val list = listSerializer.deserialize(decoder)
        return ConcurrentQueueCollection(ConcurrentLinkedQueue(list))
    }

    override fun serialize(
        encoder: Encoder,
        value: ConcurrentQueueCollection<T>,
    ) {
        // toList walks the queue's weakly consistent iterator, so elements added or removed during
        // the copy may or may not appear.
        listSerializer.serialize(encoder, value.queue.toList())
    }

}
