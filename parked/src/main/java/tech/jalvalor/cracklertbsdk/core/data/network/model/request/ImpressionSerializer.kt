/*
 * Converts Impression values to and from kotlinx.serialization formats as five positional
 * elements: id, bn, tagId, bF and sdkV. The descriptor, childSerializers and the decode indices
 * must use the same order. bn is optional and nullable and is delegated to BannerSerializer, while
 * the other elements are Strings and one Double. Decoding handles both sequential and keyed input
 * and records the elements read in a bit mask for the constructor. Encoding delegates to
 * Impression.write$Self.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for [Impression]
 *
 */

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ImpressionSerializer : GeneratedSerializer<Impression> {
    /**
     * Five elements are declared, matching the count passed above. Only bn is added with
     * isOptional true.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "tech.jalvalor.cracklertbsdk.core.data.network.model.request.Impression",
            this,
            5
        ).apply {
            addElement("id", false)
            addElement("bn", true)
            addElement("tagId", false)
            addElement("bF", false)
            addElement("sdkV", false)
        }

    /**
     * Positions 0, 2 and 4 share one String serializer. Position 1 uses the nullable Banner
     * serializer, so bn may be null in the input.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        return arrayOf(
            stringSerializer,
            BannerSerializer.nullable,
            stringSerializer,
            Double.serializer(),
            stringSerializer
        )
    }

    /**
     * Before decoding, bF starts at 0.0 and the other elements start at null. A missing element
     * keeps that starting value.
     */
    override fun deserialize(decoder: Decoder): Impression {
        val serialDescriptor = descriptor
        val compositeDecoder = decoder.beginStructure(serialDescriptor)
        var id: String? = null
        var bn: Banner? = null
        var tagId: String? = null
        var bF = 0.0
        var sdkV: String? = null
        // bit mask of the elements that were read
        var seen = 0
        // In sequential mode all five elements are read in order and the mask becomes 31, which is
        // 2^5 - 1.
        if (compositeDecoder.decodeSequentially()) {
            id = compositeDecoder.decodeStringElement(serialDescriptor, 0)
            bn = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BannerSerializer, null)
            tagId = compositeDecoder.decodeStringElement(serialDescriptor, 2)
            bF = compositeDecoder.decodeDoubleElement(serialDescriptor, 3)
            sdkV = compositeDecoder.decodeStringElement(serialDescriptor, 4)
            seen = 31
        } else {
            var readMore = true
            while (readMore) {
                when (val index = compositeDecoder.decodeElementIndex(serialDescriptor)) {
                    // end of the structure
                    -1 -> readMore = false
                    0 -> {
                        id = compositeDecoder.decodeStringElement(serialDescriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The current bn is passed as the previous value, so a repeated bn key is
                        // decoded with the earlier Banner, or with null, in hand.
                        bn = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 1, BannerSerializer, bn)
                        seen = seen or 2
                    }
                    2 -> {
                        tagId = compositeDecoder.decodeStringElement(serialDescriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        bF = compositeDecoder.decodeDoubleElement(serialDescriptor, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        sdkV = compositeDecoder.decodeStringElement(serialDescriptor, 4)
                        // Index 4 sets 0x10 (16). Together with 1, 2, 4 and 8 this sums to 31, the
                        // sequential mask.
                        seen = seen or 0x10
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(serialDescriptor)
        // The mask comes first, then the five values in descriptor order. The trailing null fills
        // the constructor's last parameter.
        return Impression(seen, id, bn, tagId, bF, sdkV, null)
    }

    override fun serialize(encoder: Encoder, value: Impression) {
        val serialDescriptor = descriptor
        val compositeEncoder = encoder.beginStructure(serialDescriptor)
        // Impression.write$Self receives the same descriptor, so the indices it writes match the
        // ones deserialize reads.
        Impression.`write$Self`(value, compositeEncoder, serialDescriptor)
        compositeEncoder.endStructure(serialDescriptor)
    }
}
