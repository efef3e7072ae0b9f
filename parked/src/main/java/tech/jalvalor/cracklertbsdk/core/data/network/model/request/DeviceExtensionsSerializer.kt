/*
 * Converts DeviceExtensions to and from any kotlinx.serialization format as a structure of 58
 * optional elements, addressed by index 0 to 57. The descriptor fixes each element's serial name
 * and position, and childSerializers gives the element serializer for each position. Both
 * deserialize and serialize follow that same index order. Decoding gathers values into locals,
 * records which indexes were read in two Int bit masks, and passes the masks plus the values to a
 * DeviceExtensions constructor. Encoding opens a structure, hands the element writing to
 * DeviceExtensions.write$Self, then closes the structure.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.FloatSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * A singleton object, so one descriptor instance is shared by every encode and decode.
 * Implementing GeneratedSerializer obliges it to expose childSerializers, which the descriptor
 * below reads through the `this` reference it is given.
 */
object DeviceExtensionsSerializer : GeneratedSerializer<DeviceExtensions> {
    /**
     * The serial name is the fully qualified class name. The count 58 must equal the number of
     * addElement calls below and the length of the childSerializers array, because all three are
     * indexed by the same element positions.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions",
        this,
        58
    ).apply {
        // Indexes are assigned in call order, so tM is 0 and vM is 57. Passing true marks every
        // element optional, so formats such as Json accept input that leaves any of them out.
        // Reordering these calls shifts indexes, and childSerializers, both decode branches and
        // the mask bits would then all have to change with them.
        addElement("tM", true)
        addElement("aM", true)
        addElement("bL", true)
        addElement("bS", true)
        addElement("dM", true)
        // tZ sits at index 5 and is the only string element whose serializer is non-null
        // StringSerializer, even though its local in deserialize is declared String?.
        addElement("tZ", true)
        addElement("vpn", true)
        addElement("sdC", true)
        addElement("blO", true)
        addElement("wir", true)
        addElement("mT", true)
        addElement("lM", true)
        addElement("deb", true)
        addElement("imD", true)
        addElement("ctr", true)
        // air at index 15 opens the run of nullable string elements that continues without a break
        // to index 57.
        addElement("air", true)
        addElement("finA", true)
        addElement("apI", true)
        addElement("apSB", true)
        addElement("bSC", true)
        addElement("dr1", true)
        addElement("dr", true)
        addElement("dRB", true)
        addElement("fAE", true)
        addElement("frRA", true)
        addElement("hN", true)
        addElement("lP", true)
        addElement("in", true)
        addElement("rin", true)
        addElement("ms", true)
        addElement("tr", true)
        // nD at index 31 is the last element tracked by seen0. The next element, pVE at 32, is the
        // first tracked by seen1.
        addElement("nD", true)
        addElement("pVE", true)
        addElement("pAS", true)
        addElement("pAE", true)
        addElement("pNM", true)
        addElement("sIL", true)
        addElement("sOW", true)
        addElement("sUC", true)
        addElement("uA", true)
        addElement("wi", true)
        addElement("zM", true)
        addElement("zRE", true)
        addElement("aR", true)
        addElement("cA", true)
        addElement("dLL", true)
        addElement("dS", true)
        addElement("dCM", true)
        addElement("fS", true)
        addElement("smW", true)
        addElement("sAB", true)
        addElement("sB", true)
        addElement("sBM", true)
        addElement("sGM", true)
        addElement("sOT", true)
        addElement("sLc", true)
        addElement("usR", true)
        // vM at index 57 is the final element, and its seen1 bit, 0x2000000, is the highest bit
        // either mask uses.
        addElement("vM", true)
    }

    /**
     * The descriptor uses this array to describe each element, so position i here must be the
     * serializer for element i.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // The first 15 entries are non-null primitives for indexes 0 to 14. For example, position
        // 14 is FloatSerializer, matching ctr, which deserialize reads with decodeFloatElement.
        // The remaining 43 entries are nullable strings for indexes 15 to 57.
        return arrayOf(
            IntSerializer,
            IntSerializer,
            IntSerializer,
            BooleanSerializer,
            BooleanSerializer,
            StringSerializer,
            BooleanSerializer,
            BooleanSerializer,
            BooleanSerializer,
            BooleanSerializer,
            IntSerializer,
            BooleanSerializer,
            BooleanSerializer,
            IntSerializer,
            FloatSerializer,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable
        )
    }

    /**
     * Reads a DeviceExtensions in one of two ways. Either every element is taken in fixed index
     * order, or elements are taken one at a time in whatever order and subset the decoder reports.
     */
    override fun deserialize(decoder: Decoder): DeviceExtensions {
        val desc: SerialDescriptor = descriptor
        // The structure opened here must be closed by endStructure after reading. Otherwise the
        // decoder is left positioned inside this object.
        val composite: CompositeDecoder = decoder.beginStructure(desc)

        // Bit masks of decoded elements: seen0 covers elements 0..31, seen1 covers 32..57
        var seen0 = 0
        // seen1 needs only its low 26 bits, one for each of indexes 32 to 57.
        var seen1 = 0

        // These starting values are what the constructor receives for any element the loop branch
        // never reads: 0 for Int, false for Boolean, 0.0f for Float and null for the strings.
        var tM = 0
        var aM = 0
        var bL = 0
        var bS = false
        var dM = false
        var tZ: String? = null
        var vpn = false
        var sdC = false
        var blO = false
        var wir = false
        var mT = 0
        var lM = false
        var deb = false
        var imD = 0
        var ctr = 0.0f
        var air: String? = null
        var finA: String? = null
        var apI: String? = null
        var apSB: String? = null
        var bSC: String? = null
        var dr1: String? = null
        var dr: String? = null
        var dRB: String? = null
        var fAE: String? = null
        var frRA: String? = null
        var hN: String? = null
        var lP: String? = null
        // The backticks are needed because in is a Kotlin keyword.
        var `in`: String? = null
        var rin: String? = null
        var ms: String? = null
        var tr: String? = null
        var nD: String? = null
        var pVE: String? = null
        var pAS: String? = null
        var pAE: String? = null
        var pNM: String? = null
        var sIL: String? = null
        var sOW: String? = null
        var sUC: String? = null
        var uA: String? = null
        var wi: String? = null
        var zM: String? = null
        var zRE: String? = null
        var aR: String? = null
        var cA: String? = null
        var dLL: String? = null
        var dS: String? = null
        var dCM: String? = null
        var fS: String? = null
        var smW: String? = null
        var sAB: String? = null
        var sB: String? = null
        var sBM: String? = null
        var sGM: String? = null
        var sOT: String? = null
        var sLc: String? = null
        var usR: String? = null
        var vM: String? = null

        // decodeSequentially returns true only when the format promises that every element comes
        // once, in descriptor order. In that case no index is requested and each of the 58
        // elements is read by its fixed position.
        if (composite.decodeSequentially()) {
            tM = composite.decodeIntElement(desc, 0)
            aM = composite.decodeIntElement(desc, 1)
            bL = composite.decodeIntElement(desc, 2)
            bS = composite.decodeBooleanElement(desc, 3)
            dM = composite.decodeBooleanElement(desc, 4)
            // The string at index 5 is read with the non-null string call, matching the
            // StringSerializer entry at position 5 in childSerializers.
            tZ = composite.decodeStringElement(desc, 5)
            vpn = composite.decodeBooleanElement(desc, 6)
            sdC = composite.decodeBooleanElement(desc, 7)
            blO = composite.decodeBooleanElement(desc, 8)
            wir = composite.decodeBooleanElement(desc, 9)
            mT = composite.decodeIntElement(desc, 10)
            lM = composite.decodeBooleanElement(desc, 11)
            deb = composite.decodeBooleanElement(desc, 12)
            imD = composite.decodeIntElement(desc, 13)
            ctr = composite.decodeFloatElement(desc, 14)
            // null is passed as the previous value because nothing has been read for this element
            // yet in this branch.
            air = composite.decodeNullableSerializableElement(desc, 15, StringSerializer, null)
            finA = composite.decodeNullableSerializableElement(desc, 16, StringSerializer, null)
            apI = composite.decodeNullableSerializableElement(desc, 17, StringSerializer, null)
            apSB = composite.decodeNullableSerializableElement(desc, 18, StringSerializer, null)
            bSC = composite.decodeNullableSerializableElement(desc, 19, StringSerializer, null)
            dr1 = composite.decodeNullableSerializableElement(desc, 20, StringSerializer, null)
            dr = composite.decodeNullableSerializableElement(desc, 21, StringSerializer, null)
            dRB = composite.decodeNullableSerializableElement(desc, 22, StringSerializer, null)
            fAE = composite.decodeNullableSerializableElement(desc, 23, StringSerializer, null)
            frRA = composite.decodeNullableSerializableElement(desc, 24, StringSerializer, null)
            hN = composite.decodeNullableSerializableElement(desc, 25, StringSerializer, null)
            lP = composite.decodeNullableSerializableElement(desc, 26, StringSerializer, null)
            `in` = composite.decodeNullableSerializableElement(desc, 27, StringSerializer, null)
            rin = composite.decodeNullableSerializableElement(desc, 28, StringSerializer, null)
            ms = composite.decodeNullableSerializableElement(desc, 29, StringSerializer, null)
            tr = composite.decodeNullableSerializableElement(desc, 30, StringSerializer, null)
            nD = composite.decodeNullableSerializableElement(desc, 31, StringSerializer, null)
            pVE = composite.decodeNullableSerializableElement(desc, 32, StringSerializer, null)
            pAS = composite.decodeNullableSerializableElement(desc, 33, StringSerializer, null)
            pAE = composite.decodeNullableSerializableElement(desc, 34, StringSerializer, null)
            pNM = composite.decodeNullableSerializableElement(desc, 35, StringSerializer, null)
            sIL = composite.decodeNullableSerializableElement(desc, 36, StringSerializer, null)
            sOW = composite.decodeNullableSerializableElement(desc, 37, StringSerializer, null)
            sUC = composite.decodeNullableSerializableElement(desc, 38, StringSerializer, null)
            uA = composite.decodeNullableSerializableElement(desc, 39, StringSerializer, null)
            wi = composite.decodeNullableSerializableElement(desc, 40, StringSerializer, null)
            zM = composite.decodeNullableSerializableElement(desc, 41, StringSerializer, null)
            zRE = composite.decodeNullableSerializableElement(desc, 42, StringSerializer, null)
            aR = composite.decodeNullableSerializableElement(desc, 43, StringSerializer, null)
            cA = composite.decodeNullableSerializableElement(desc, 44, StringSerializer, null)
            dLL = composite.decodeNullableSerializableElement(desc, 45, StringSerializer, null)
            dS = composite.decodeNullableSerializableElement(desc, 46, StringSerializer, null)
            dCM = composite.decodeNullableSerializableElement(desc, 47, StringSerializer, null)
            fS = composite.decodeNullableSerializableElement(desc, 48, StringSerializer, null)
            smW = composite.decodeNullableSerializableElement(desc, 49, StringSerializer, null)
            sAB = composite.decodeNullableSerializableElement(desc, 50, StringSerializer, null)
            sB = composite.decodeNullableSerializableElement(desc, 51, StringSerializer, null)
            sBM = composite.decodeNullableSerializableElement(desc, 52, StringSerializer, null)
            sGM = composite.decodeNullableSerializableElement(desc, 53, StringSerializer, null)
            sOT = composite.decodeNullableSerializableElement(desc, 54, StringSerializer, null)
            sLc = composite.decodeNullableSerializableElement(desc, 55, StringSerializer, null)
            usR = composite.decodeNullableSerializableElement(desc, 56, StringSerializer, null)
            vM = composite.decodeNullableSerializableElement(desc, 57, StringSerializer, null)
            // -1 has all 32 bits set, marking every index from 0 to 31 as read.
            seen0 = -1
            // 67108863 is 0x3FFFFFF, that is 2^26 − 1. It sets exactly the 26 low bits for indexes
            // 32 to 57, the same value the loop branch reaches if every one of those elements
            // arrives.
            seen1 = 67108863
        } else {
            // The loop runs until the decoder reports DECODE_DONE. Elements can arrive in any
            // order and any may be missing, so only the masks show which were actually read.
            var decoding = true
            while (decoding) {
                // Any index other than DECODE_DONE or 0 to 57 reaches the else arm and throws
                // UnknownFieldException, which ends decoding before endStructure runs.
                when (val index = composite.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        // If an index shows up twice, the later read overwrites the earlier value.
                        // The mask bit is already set, so OR-ing it again changes nothing.
                        tM = composite.decodeIntElement(desc, 0)
                        // For indexes 0 to 30 the bit is 1 shifted left by the index. For example,
                        // index 3 gives 0x8 and index 10 gives 0x400.
                        seen0 = seen0 or 0x1
                    }
                    1 -> {
                        aM = composite.decodeIntElement(desc, 1)
                        seen0 = seen0 or 0x2
                    }
                    2 -> {
                        bL = composite.decodeIntElement(desc, 2)
                        seen0 = seen0 or 0x4
                    }
                    3 -> {
                        bS = composite.decodeBooleanElement(desc, 3)
                        seen0 = seen0 or 0x8
                    }
                    4 -> {
                        dM = composite.decodeBooleanElement(desc, 4)
                        seen0 = seen0 or 0x10
                    }
                    5 -> {
                        // The same non-null string read as in the sequential branch, so this
                        // element is never set to null by decoding.
                        tZ = composite.decodeStringElement(desc, 5)
                        seen0 = seen0 or 0x20
                    }
                    6 -> {
                        vpn = composite.decodeBooleanElement(desc, 6)
                        seen0 = seen0 or 0x40
                    }
                    7 -> {
                        sdC = composite.decodeBooleanElement(desc, 7)
                        seen0 = seen0 or 0x80
                    }
                    8 -> {
                        blO = composite.decodeBooleanElement(desc, 8)
                        seen0 = seen0 or 0x100
                    }
                    9 -> {
                        wir = composite.decodeBooleanElement(desc, 9)
                        seen0 = seen0 or 0x200
                    }
                    10 -> {
                        mT = composite.decodeIntElement(desc, 10)
                        seen0 = seen0 or 0x400
                    }
                    11 -> {
                        lM = composite.decodeBooleanElement(desc, 11)
                        seen0 = seen0 or 0x800
                    }
                    12 -> {
                        deb = composite.decodeBooleanElement(desc, 12)
                        seen0 = seen0 or 0x1000
                    }
                    13 -> {
                        imD = composite.decodeIntElement(desc, 13)
                        seen0 = seen0 or 0x2000
                    }
                    14 -> {
                        ctr = composite.decodeFloatElement(desc, 14)
                        seen0 = seen0 or 0x4000
                    }
                    15 -> {
                        // Unlike the sequential branch, the current value of air is passed as the
                        // previous value. If index 15 repeats, the decoder is handed the earlier
                        // result, and what it returns replaces it.
                        air = composite.decodeNullableSerializableElement(desc, 15, StringSerializer, air)
                        seen0 = seen0 or 0x8000
                    }
                    16 -> {
                        finA = composite.decodeNullableSerializableElement(desc, 16, StringSerializer, finA)
                        seen0 = seen0 or 0x10000
                    }
                    17 -> {
                        apI = composite.decodeNullableSerializableElement(desc, 17, StringSerializer, apI)
                        seen0 = seen0 or 0x20000
                    }
                    18 -> {
                        apSB = composite.decodeNullableSerializableElement(desc, 18, StringSerializer, apSB)
                        seen0 = seen0 or 0x40000
                    }
                    19 -> {
                        bSC = composite.decodeNullableSerializableElement(desc, 19, StringSerializer, bSC)
                        seen0 = seen0 or 0x80000
                    }
                    20 -> {
                        dr1 = composite.decodeNullableSerializableElement(desc, 20, StringSerializer, dr1)
                        seen0 = seen0 or 0x100000
                    }
                    21 -> {
                        dr = composite.decodeNullableSerializableElement(desc, 21, StringSerializer, dr)
                        seen0 = seen0 or 0x200000
                    }
                    22 -> {
                        dRB = composite.decodeNullableSerializableElement(desc, 22, StringSerializer, dRB)
                        seen0 = seen0 or 0x400000
                    }
                    23 -> {
                        fAE = composite.decodeNullableSerializableElement(desc, 23, StringSerializer, fAE)
                        seen0 = seen0 or 0x800000
                    }
                    24 -> {
                        frRA = composite.decodeNullableSerializableElement(desc, 24, StringSerializer, frRA)
                        seen0 = seen0 or 0x1000000
                    }
                    25 -> {
                        hN = composite.decodeNullableSerializableElement(desc, 25, StringSerializer, hN)
                        seen0 = seen0 or 0x2000000
                    }
                    26 -> {
                        lP = composite.decodeNullableSerializableElement(desc, 26, StringSerializer, lP)
                        seen0 = seen0 or 0x4000000
                    }
                    27 -> {
                        `in` = composite.decodeNullableSerializableElement(desc, 27, StringSerializer, `in`)
                        seen0 = seen0 or 0x8000000
                    }
                    28 -> {
                        rin = composite.decodeNullableSerializableElement(desc, 28, StringSerializer, rin)
                        seen0 = seen0 or 0x10000000
                    }
                    29 -> {
                        ms = composite.decodeNullableSerializableElement(desc, 29, StringSerializer, ms)
                        seen0 = seen0 or 0x20000000
                    }
                    30 -> {
                        tr = composite.decodeNullableSerializableElement(desc, 30, StringSerializer, tr)
                        seen0 = seen0 or 0x40000000
                    }
                    31 -> {
                        nD = composite.decodeNullableSerializableElement(desc, 31, StringSerializer, nD)
                        // Int.MIN_VALUE is 0x80000000, bit 31 and the sign bit. seen0 turns
                        // negative once nD is read, and equals -1 only when all of indexes 0 to 31
                        // were read.
                        seen0 = seen0 or Int.MIN_VALUE
                    }
                    32 -> {
                        pVE = composite.decodeNullableSerializableElement(desc, 32, StringSerializer, pVE)
                        // For indexes 32 to 57 the bit position is index minus 32. So index 32
                        // sets 0x1 in seen1.
                        seen1 = seen1 or 0x1
                    }
                    33 -> {
                        pAS = composite.decodeNullableSerializableElement(desc, 33, StringSerializer, pAS)
                        seen1 = seen1 or 0x2
                    }
                    34 -> {
                        pAE = composite.decodeNullableSerializableElement(desc, 34, StringSerializer, pAE)
                        seen1 = seen1 or 0x4
                    }
                    35 -> {
                        pNM = composite.decodeNullableSerializableElement(desc, 35, StringSerializer, pNM)
                        seen1 = seen1 or 0x8
                    }
                    36 -> {
                        sIL = composite.decodeNullableSerializableElement(desc, 36, StringSerializer, sIL)
                        seen1 = seen1 or 0x10
                    }
                    37 -> {
                        sOW = composite.decodeNullableSerializableElement(desc, 37, StringSerializer, sOW)
                        seen1 = seen1 or 0x20
                    }
                    38 -> {
                        sUC = composite.decodeNullableSerializableElement(desc, 38, StringSerializer, sUC)
                        seen1 = seen1 or 0x40
                    }
                    39 -> {
                        uA = composite.decodeNullableSerializableElement(desc, 39, StringSerializer, uA)
                        seen1 = seen1 or 0x80
                    }
                    40 -> {
                        wi = composite.decodeNullableSerializableElement(desc, 40, StringSerializer, wi)
                        seen1 = seen1 or 0x100
                    }
                    41 -> {
                        zM = composite.decodeNullableSerializableElement(desc, 41, StringSerializer, zM)
                        seen1 = seen1 or 0x200
                    }
                    42 -> {
                        zRE = composite.decodeNullableSerializableElement(desc, 42, StringSerializer, zRE)
                        seen1 = seen1 or 0x400
                    }
                    43 -> {
                        aR = composite.decodeNullableSerializableElement(desc, 43, StringSerializer, aR)
                        seen1 = seen1 or 0x800
                    }
                    44 -> {
                        cA = composite.decodeNullableSerializableElement(desc, 44, StringSerializer, cA)
                        seen1 = seen1 or 0x1000
                    }
                    45 -> {
                        dLL = composite.decodeNullableSerializableElement(desc, 45, StringSerializer, dLL)
                        // Worked case: index 45 minus 32 is 13, and 1 shifted left by 13 is
                        // 0x2000.
                        seen1 = seen1 or 0x2000
                    }
                    46 -> {
                        dS = composite.decodeNullableSerializableElement(desc, 46, StringSerializer, dS)
                        seen1 = seen1 or 0x4000
                    }
                    47 -> {
                        dCM = composite.decodeNullableSerializableElement(desc, 47, StringSerializer, dCM)
                        seen1 = seen1 or 0x8000
                    }
                    48 -> {
                        fS = composite.decodeNullableSerializableElement(desc, 48, StringSerializer, fS)
                        seen1 = seen1 or 0x10000
                    }
                    49 -> {
                        smW = composite.decodeNullableSerializableElement(desc, 49, StringSerializer, smW)
                        seen1 = seen1 or 0x20000
                    }
                    50 -> {
                        sAB = composite.decodeNullableSerializableElement(desc, 50, StringSerializer, sAB)
                        seen1 = seen1 or 0x40000
                    }
                    51 -> {
                        sB = composite.decodeNullableSerializableElement(desc, 51, StringSerializer, sB)
                        seen1 = seen1 or 0x80000
                    }
                    52 -> {
                        sBM = composite.decodeNullableSerializableElement(desc, 52, StringSerializer, sBM)
                        seen1 = seen1 or 0x100000
                    }
                    53 -> {
                        sGM = composite.decodeNullableSerializableElement(desc, 53, StringSerializer, sGM)
                        seen1 = seen1 or 0x200000
                    }
                    54 -> {
                        sOT = composite.decodeNullableSerializableElement(desc, 54, StringSerializer, sOT)
                        seen1 = seen1 or 0x400000
                    }
                    55 -> {
                        sLc = composite.decodeNullableSerializableElement(desc, 55, StringSerializer, sLc)
                        seen1 = seen1 or 0x800000
                    }
                    56 -> {
                        usR = composite.decodeNullableSerializableElement(desc, 56, StringSerializer, usR)
                        seen1 = seen1 or 0x1000000
                    }
                    57 -> {
                        vM = composite.decodeNullableSerializableElement(desc, 57, StringSerializer, vM)
                        // Index 57 minus 32 is 25, giving 0x2000000. OR-ing all 26 seen1 bits
                        // yields 0x3FFFFFF, the value the sequential branch assigns directly.
                        seen1 = seen1 or 0x2000000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the structure opened at the start. It is reached only when reading finished
        // without an exception.
        composite.endStructure(desc)
        // The arguments are positional. seen0 and seen1 come first, then the 58 values in
        // descriptor index order, then a trailing null. Moving an element therefore also means
        // moving its argument here.
        return DeviceExtensions(
            seen0,
            seen1,
            tM,
            aM,
            bL,
            bS,
            dM,
            tZ,
            vpn,
            sdC,
            blO,
            wir,
            mT,
            lM,
            deb,
            imD,
            ctr,
            air,
            finA,
            apI,
            apSB,
            bSC,
            dr1,
            dr,
            dRB,
            fAE,
            frRA,
            hN,
            lP,
            `in`,
            rin,
            ms,
            tr,
            nD,
            pVE,
            pAS,
            pAE,
            pNM,
            sIL,
            sOW,
            sUC,
            uA,
            wi,
            zM,
            zRE,
            aR,
            cA,
            dLL,
            dS,
            dCM,
            fS,
            smW,
            sAB,
            sB,
            sBM,
            sGM,
            sOT,
            sLc,
            usR,
            vM,
            null
        )
    }

    /**
     * Writes a DeviceExtensions by framing it as one structure and letting the class write its own
     * elements in between.
     */
    override fun serialize(encoder: Encoder, value: DeviceExtensions) {
        val local0: SerialDescriptor = descriptor
        // beginStructure and the endStructure below bracket all element output, so the two calls
        // must stay paired and in this order.
        val local1: CompositeEncoder = encoder.beginStructure(local0)
        // The backticks are required because the name contains a dollar sign. It receives the
        // value, the open composite encoder and this serializer's descriptor, which supplies the
        // element indexes it writes against.
        DeviceExtensions.`write$Self`(value, local1, local0)
        // Closes the structure after write$Self returns. Skipping it would leave the encoder
        // inside this object's output.
        local1.endStructure(local0)
    }
}
