/*
 * Converts Device values to and from kotlinx.serialization formats as eighteen positional
 * elements. The descriptor order, the childSerializers array and the index literals in deserialize
 * must stay in step, because an index chooses both the element name and its serializer. The
 * elements include a nested geo object handled by GeoSerializer, Int, String and Float primitives,
 * and an optional, nullable devExt handled by DeviceExtensionsSerializer. Decoding accepts either
 * a strict sequential layout or keyed elements in any order, and in both cases it builds a bit
 * mask of the elements read. Encoding delegates every field to Device.write$Self inside one
 * begin/end structure pair.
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
 * Serializer for [Device]
 *
 */

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object DeviceSerializer : GeneratedSerializer<Device> {
    /**
     * The element count 18 must match the addElement calls. devExt is the only element added with
     * isOptional true, so it is the only one the descriptor marks optional.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device",
            this,
            18
        ).apply {
            addElement("geo", false)
            addElement("dT", false)
            addElement("mk", false)
            addElement("mod", false)
            addElement("osv", false)
            addElement("hwv", false)
            addElement("h", false)
            addElement("w", false)
            addElement("ppi", false)
            addElement("pxr", false)
            addElement("ln", false)
            addElement("car", false)
            addElement("mcc", false)
            addElement("cT", false)
            addElement("ifa", false)
            addElement("dIdS", false)
            addElement("dIdM", false)
            addElement("devExt", true)
        }

    /**
     * One Int and one String serializer instance are reused at every position of that type. devExt
     * is wrapped in nullable so that an explicit null in the input is accepted.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val intSerializer = Int.serializer()
        val stringSerializer = String.serializer()
        return arrayOf(
            GeoSerializer,
            intSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            intSerializer,
            intSerializer,
            intSerializer,
            Float.serializer(),
            stringSerializer,
            stringSerializer,
            stringSerializer,
            intSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            DeviceExtensionsSerializer.nullable
        )
    }

    /**
     * Before any element is read, ints start at 0, pxr at 0.0F, and geo, devExt and the strings at
     * null. An element absent from the input leaves its starting value in the returned Device.
     */
    override fun deserialize(decoder: Decoder): Device {
        val serialDescriptor = descriptor
        val compositeDecoder = decoder.beginStructure(serialDescriptor)
        var geo: Geo? = null
        var dT = 0
        var mk: String? = null
        var mod: String? = null
        var osv: String? = null
        var hwv: String? = null
        var h = 0
        var w = 0
        var ppi = 0
        var pxr = 0.0F
        var ln: String? = null
        var car: String? = null
        var mcc: String? = null
        var cT = 0
        var ifa: String? = null
        var dIdS: String? = null
        var dIdM: String? = null
        var devExt: DeviceExtensions? = null
        // bit mask of the elements that were read
        var seen = 0
        // Sequential mode reads all eighteen elements in descriptor order and sets the mask to
        // 262143, which is 2^18 - 1, with bits 0 through 17 set.
        if (compositeDecoder.decodeSequentially()) {
            geo = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, GeoSerializer, null)
            dT = compositeDecoder.decodeIntElement(serialDescriptor, 1)
            mk = compositeDecoder.decodeStringElement(serialDescriptor, 2)
            mod = compositeDecoder.decodeStringElement(serialDescriptor, 3)
            osv = compositeDecoder.decodeStringElement(serialDescriptor, 4)
            hwv = compositeDecoder.decodeStringElement(serialDescriptor, 5)
            h = compositeDecoder.decodeIntElement(serialDescriptor, 6)
            w = compositeDecoder.decodeIntElement(serialDescriptor, 7)
            ppi = compositeDecoder.decodeIntElement(serialDescriptor, 8)
            pxr = compositeDecoder.decodeFloatElement(serialDescriptor, 9)
            ln = compositeDecoder.decodeStringElement(serialDescriptor, 10)
            car = compositeDecoder.decodeStringElement(serialDescriptor, 11)
            mcc = compositeDecoder.decodeStringElement(serialDescriptor, 12)
            cT = compositeDecoder.decodeIntElement(serialDescriptor, 13)
            ifa = compositeDecoder.decodeStringElement(serialDescriptor, 14)
            dIdS = compositeDecoder.decodeStringElement(serialDescriptor, 15)
            dIdM = compositeDecoder.decodeStringElement(serialDescriptor, 16)
            // devExt is the only element read with decodeNullableSerializableElement, because its
            // serializer is the nullable one from childSerializers.
            devExt = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 17, DeviceExtensionsSerializer, null)
            seen = 262143
        } else {
            // In keyed mode the format supplies indices one by one, possibly out of order. Reading
            // stops when it returns -1.
            var readMore = true
            while (readMore) {
                when (val index = compositeDecoder.decodeElementIndex(serialDescriptor)) {
                    // end of the structure
                    -1 -> readMore = false
                    0 -> {
                        // The earlier geo is passed back as the previous value, so a repeated geo
                        // key is decoded with the first result available. Sequential decoding
                        // passes null.
                        geo = compositeDecoder.decodeSerializableElement(serialDescriptor, 0, GeoSerializer, geo)
                        seen = seen or 1
                    }
                    1 -> {
                        dT = compositeDecoder.decodeIntElement(serialDescriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        mk = compositeDecoder.decodeStringElement(serialDescriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        mod = compositeDecoder.decodeStringElement(serialDescriptor, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        osv = compositeDecoder.decodeStringElement(serialDescriptor, 4)
                        seen = seen or 16
                    }
                    5 -> {
                        hwv = compositeDecoder.decodeStringElement(serialDescriptor, 5)
                        seen = seen or 32
                    }
                    6 -> {
                        h = compositeDecoder.decodeIntElement(serialDescriptor, 6)
                        seen = seen or 64
                    }
                    7 -> {
                        w = compositeDecoder.decodeIntElement(serialDescriptor, 7)
                        seen = seen or 128
                    }
                    8 -> {
                        ppi = compositeDecoder.decodeIntElement(serialDescriptor, 8)
                        seen = seen or 256
                    }
                    9 -> {
                        // pxr is the only Float element, matching position 9 in childSerializers.
                        pxr = compositeDecoder.decodeFloatElement(serialDescriptor, 9)
                        seen = seen or 512
                    }
                    10 -> {
                        ln = compositeDecoder.decodeStringElement(serialDescriptor, 10)
                        seen = seen or 1024
                    }
                    11 -> {
                        car = compositeDecoder.decodeStringElement(serialDescriptor, 11)
                        seen = seen or 2048
                    }
                    12 -> {
                        mcc = compositeDecoder.decodeStringElement(serialDescriptor, 12)
                        seen = seen or 4096
                    }
                    13 -> {
                        cT = compositeDecoder.decodeIntElement(serialDescriptor, 13)
                        seen = seen or 8192
                    }
                    14 -> {
                        ifa = compositeDecoder.decodeStringElement(serialDescriptor, 14)
                        seen = seen or 16384
                    }
                    15 -> {
                        dIdS = compositeDecoder.decodeStringElement(serialDescriptor, 15)
                        seen = seen or 32768
                    }
                    16 -> {
                        dIdM = compositeDecoder.decodeStringElement(serialDescriptor, 16)
                        seen = seen or 65536
                    }
                    17 -> {
                        // As with geo, the previously decoded devExt is handed back as the
                        // previous value. Here it may be null either because devExt has not been
                        // seen or because the input held an explicit null.
                        devExt = compositeDecoder.decodeNullableSerializableElement(serialDescriptor, 17, DeviceExtensionsSerializer, devExt)
                        // Bit 17 is 0x20000, or 131072. The earlier cases use decimal powers of
                        // two from 1 up to 65536, and OR-ing all eighteen bits gives 262143, the
                        // sequential value.
                        seen = seen or 0x20000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed only after the loop or the sequential reads have consumed every
        // element.
        compositeDecoder.endStructure(serialDescriptor)
        // The mask comes first, followed by the eighteen values in descriptor order. The final
        // null fills the constructor's last parameter.
        return Device(
            seen, geo, dT, mk, mod, osv, hwv, h, w, ppi, pxr, ln, car, mcc, cT, ifa, dIdS, dIdM, devExt,
            null
        )
    }

    override fun serialize(encoder: Encoder, value: Device) {
        val serialDescriptor = descriptor
        val compositeEncoder = encoder.beginStructure(serialDescriptor)
        // Device.write$Self writes the elements using this same descriptor, so the indices it
        // writes match those deserialize expects.
        Device.`write$Self`(value, compositeEncoder, serialDescriptor)
        compositeEncoder.endStructure(serialDescriptor)
    }
}
