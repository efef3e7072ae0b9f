/*
 * Converts BidRequest values to and from any kotlinx.serialization format by describing nine
 * elements in a fixed order and reading or writing them by position. The descriptor's element
 * order, the childSerializers array and the index literals in deserialize must all agree, because
 * each index selects both the element name and the serializer used for it. Nested objects go to
 * DeviceSerializer, UserSerializer, AppSerializer, ImpressionSerializer and RegulationSerializer,
 * while the three flags and omV are handled as primitives. Decoding records each element it reads
 * in a bit mask that is passed to the BidRequest constructor. Encoding hands the whole object to
 * BidRequest.write$Self between beginStructure and endStructure.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for [BidRequest]
 *
 */

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object BidRequestSerializer : GeneratedSerializer<BidRequest> {
    /**
     * The count 9 given here must equal the number of addElement calls below, and each element's
     * position becomes its index. All nine are added with isOptional false, so the descriptor
     * marks none of them as optional.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest",
            this,
            9
        ).apply {
            addElement("dev", false)
            addElement("usr", false)
            addElement("app", false)
            addElement("imp", false)
            addElement("regs", false)
            addElement("omF", false)
            addElement("omV", false)
            addElement("cso", false)
            addElement("rso", false)
        }

    /**
     * Returned in descriptor order. Positions 5, 7 and 8 share one Boolean serializer, and
     * position 6 uses the non-nullable String serializer for omV.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val booleanSerializer = Boolean.serializer()
        return arrayOf(
            DeviceSerializer,
            UserSerializer,
            AppSerializer,
            ImpressionSerializer,
            RegulationSerializer,
            booleanSerializer,
            String.serializer(),
            booleanSerializer,
            booleanSerializer
        )
    }

    /**
     * Object fields start as null and the three flags start as false. An element that never
     * appears in the input keeps that starting value in the constructed BidRequest.
     */
    override fun deserialize(decoder: Decoder): BidRequest {
        val serialDescriptor = descriptor
        val compositeDecoder = decoder.beginStructure(serialDescriptor)
        var dev: Device? = null
        var usr: User? = null
        var app: App? = null
        var imp: Impression? = null
        var regs: Regulation? = null
        var omF = false
        var omV: String? = null
        var cso = false
        var rso = false
        // bit mask of the elements that were read
        var seen = 0
        // When the format promises every element in descriptor order, all nine are read back to
        // back without asking for indices. The mask is then set to 511, which is 2^9 - 1, with
        // bits 0 through 8 set.
        if (compositeDecoder.decodeSequentially()) {
            dev = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, DeviceSerializer, null)
            usr = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UserSerializer, null)
            app = compositeDecoder.decodeSerializableElement(serialDescriptor, 2, AppSerializer, null)
            imp = compositeDecoder.decodeSerializableElement(serialDescriptor, 3, ImpressionSerializer, null)
            regs = compositeDecoder.decodeSerializableElement(serialDescriptor, 4, RegulationSerializer, null)
            omF = compositeDecoder.decodeBooleanElement(serialDescriptor, 5)
            omV = compositeDecoder.decodeStringElement(serialDescriptor, 6)
            cso = compositeDecoder.decodeBooleanElement(serialDescriptor, 7)
            rso = compositeDecoder.decodeBooleanElement(serialDescriptor, 8)
            seen = 511
        } else {
            // Otherwise the decoder reports each element's index in whatever order the input holds
            // it, and the loop runs until it reports -1.
            var readMore = true
            while (readMore) {
                when (val index = compositeDecoder.decodeElementIndex(serialDescriptor)) {
                    // end of the structure
                    -1 -> readMore = false
                    0 -> {
                        // The value already decoded for this element is passed as the previous
                        // value, so a key that appears twice is decoded with the earlier object in
                        // hand. The sequential path passes null instead.
                        dev = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, DeviceSerializer, dev)
                        seen = seen or 1
                    }
                    1 -> {
                        usr = compositeDecoder.decodeSerializableElement(serialDescriptor, 1, UserSerializer, usr)
                        seen = seen or 2
                    }
                    2 -> {
                        app = compositeDecoder.decodeSerializableElement(serialDescriptor, 2, AppSerializer, app)
                        seen = seen or 4
                    }
                    3 -> {
                        imp = compositeDecoder.decodeSerializableElement(serialDescriptor, 3, ImpressionSerializer, imp)
                        seen = seen or 8
                    }
                    4 -> {
                        regs = compositeDecoder.decodeSerializableElement(serialDescriptor, 4, RegulationSerializer, regs)
                        // Each case sets the bit whose number is the index. For example, index 4
                        // sets 0x10 (16) and index 8 sets 0x100 (256), and all nine together give
                        // 511, matching the sequential path.
                        seen = seen or 0x10
                    }
                    5 -> {
                        omF = compositeDecoder.decodeBooleanElement(serialDescriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        omV = compositeDecoder.decodeStringElement(serialDescriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        cso = compositeDecoder.decodeBooleanElement(serialDescriptor, 7)
                        seen = seen or 0x80
                    }
                    8 -> {
                        rso = compositeDecoder.decodeBooleanElement(serialDescriptor, 8)
                        seen = seen or 0x100
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure is called only after the last element, so the decoder closes the structure
        // before the object is built.
        compositeDecoder.endStructure(serialDescriptor)
        // seen tells the constructor which of the nine elements were read. The trailing null fills
        // its last parameter.
        return BidRequest(seen, dev, usr, app, imp, regs, omF, omV, cso, rso, null)
    }

    override fun serialize(encoder: Encoder, value: BidRequest) {
        val serialDescriptor = descriptor
        val compositeEncoder = encoder.beginStructure(serialDescriptor)
        // BidRequest.write$Self receives the same descriptor, so the element indices it writes
        // line up with the ones deserialize reads.
        BidRequest.`write$Self`(value, compositeEncoder, serialDescriptor)
        compositeEncoder.endStructure(serialDescriptor)
    }
}
