package tech.jalvalor.core_sdk.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Kotlinx serialization support for CopyOnWriteList<T>.
 *
 * Serializes CopyOnWriteList as a plain list, delegating to a
 * ListSerializer for the underlying CopyOnWriteArrayList.
 *
 * @param elementSerializer Serializer for the list elements of type T
 */
class CopyOnWriteListSerializer<T>(
    elementSerializer: KSerializer<T>
) : KSerializer<CopyOnWriteList<T>> {

    /**
     * The wrapper is encoded exactly like a plain list, so its JSON is an array of elements with
     * no wrapper object.
     */
    private val listSerializer = ListSerializer(elementSerializer)
    /**
     * Reusing the list descriptor keeps the schema identical to List<T>.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): CopyOnWriteList<T> {
        val list = listSerializer.deserialize(decoder)
        // Copies the decoded elements into a fresh CopyOnWriteArrayList so the result gets that
        // class's copy-on-write behaviour.
        return CopyOnWriteList(CopyOnWriteArrayList(list))
    }

    /**
     * Writes the inner value as an ordinary list.
     */
    override fun serialize(encoder: Encoder, value: CopyOnWriteList<T>) {
        listSerializer.serialize(encoder, value.backing)
    }
}
