/*
 * Converts BidResponse values to and from any kotlinx.serialization format through the library's
 * generated-serializer interface, with 22 optional elements described in one shared descriptor.
 * The file-level opt-in and suppressions let it use the library's internal serializer classes and
 * members that are otherwise hidden from it. Decoding reads each element by index into a nullable
 * local and records the indices that appeared in a bit mask. It then passes the values and the
 * mask to BidResponse's constructor, so absent elements keep their defaults. Encoding is handed to
 * BidResponse's own write$Self routine. The order of the descriptor, childSerializers, the decode
 * branches and the constructor arguments must stay aligned, because each one addresses an element
 * by the same index.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

public class BidResponseSerializer : GeneratedSerializer<BidResponse> {

	public companion object {
		/**
		 * This is declared before descriptor because companion properties initialize in order and
		 * descriptor passes instance to its constructor, so swapping them would pass null.
		 */
		public val instance: BidResponseSerializer = BidResponseSerializer()
		/**
		 * Declares 22 elements, and the true flag marks each one optional, so the input may omit
		 * any of them. The position of each addElement call is that element's index: "wp" is 0 and
		 * "cT" is 21.
		 */
		public val descriptor: PluginGeneratedSerialDescriptor =
			PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse", instance, 22).apply {
				addElement("wp", true)
				addElement("adm", true)
				addElement("dp", true)
				addElement("w", true)
				addElement("h", true)
				addElement("cU", true)
				addElement("iU", true)
				addElement("q1", true)
				addElement("q2", true)
				addElement("q3", true)
				addElement("q4", true)
				addElement("exp", true)
				addElement("log", true)
				addElement("rU", true)
				addElement("vU", true)
				addElement("cP", true)
				addElement("rP", true)
				addElement("oP", true)
				addElement("cCP", true)
				addElement("vP", true)
				addElement("pI", true)
				addElement("cT", true)
			}
	}

	/**
	 * Every serializer instance returns the single companion descriptor rather than building its
	 * own.
	 */
	override val descriptor: SerialDescriptor
		get() = Companion.descriptor

	/**
	 * Lists the serializers in descriptor index order, and all are nullable, so any element may
	 * carry an explicit null. Index 0 is Double; 3, 4, 11 and 12 are Int; 15 to 19 are JsonObject;
	 * 20 is Boolean; and the rest are String.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
		DoubleSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		IntSerializer.nullable,
		IntSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		IntSerializer.nullable,
		IntSerializer.nullable,
		StringSerializer.nullable,
		StringSerializer.nullable,
		JsonObjectSerializer.nullable,
		JsonObjectSerializer.nullable,
		JsonObjectSerializer.nullable,
		JsonObjectSerializer.nullable,
		JsonObjectSerializer.nullable,
		BooleanSerializer.nullable,
		StringSerializer.nullable
	)

	override fun deserialize(decoder: Decoder): BidResponse {
		// The structure opened here must be closed with endStructure on the same descriptor before
		// the result is built.
		val composite = decoder.beginStructure(descriptor)
		// one bit per element that was present in the input
		var presentMask = 0
		// Each local starts null, and an element missing from the input leaves both its local null
		// and its mask bit clear.
		var wp: Double? = null
		var adm: String? = null
		var dp: String? = null
		var w: Int? = null
		var h: Int? = null
		var cU: String? = null
		var iU: String? = null
		var q1: String? = null
		var q2: String? = null
		var q3: String? = null
		var q4: String? = null
		var exp: Int? = null
		var log: Int? = null
		var rU: String? = null
		var vU: String? = null
		var cP: JsonObject? = null
		var rP: JsonObject? = null
		var oP: JsonObject? = null
		var cCP: JsonObject? = null
		var vP: JsonObject? = null
		var pI: Boolean? = null
		var cT: String? = null
		// This is true only when the format promises every element in descriptor order, so all 22
		// are read in a row without asking for indices.
		if (composite.decodeSequentially()) {
			wp = composite.decodeNullableSerializableElement(descriptor, 0, DoubleSerializer, wp)
			adm = composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer, adm)
			dp = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, dp)
			w = composite.decodeNullableSerializableElement(descriptor, 3, IntSerializer, w)
			h = composite.decodeNullableSerializableElement(descriptor, 4, IntSerializer, h)
			cU = composite.decodeNullableSerializableElement(descriptor, 5, StringSerializer, cU)
			iU = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, iU)
			q1 = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, q1)
			q2 = composite.decodeNullableSerializableElement(descriptor, 8, StringSerializer, q2)
			q3 = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, q3)
			q4 = composite.decodeNullableSerializableElement(descriptor, 10, StringSerializer, q4)
			exp = composite.decodeNullableSerializableElement(descriptor, 11, IntSerializer, exp)
			log = composite.decodeNullableSerializableElement(descriptor, 12, IntSerializer, log)
			rU = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, rU)
			vU = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, vU)
			cP = composite.decodeNullableSerializableElement(descriptor, 15, JsonObjectSerializer, cP)
			rP = composite.decodeNullableSerializableElement(descriptor, 16, JsonObjectSerializer, rP)
			oP = composite.decodeNullableSerializableElement(descriptor, 17, JsonObjectSerializer, oP)
			cCP = composite.decodeNullableSerializableElement(descriptor, 18, JsonObjectSerializer, cCP)
			vP = composite.decodeNullableSerializableElement(descriptor, 19, JsonObjectSerializer, vP)
			pI = composite.decodeNullableSerializableElement(descriptor, 20, BooleanSerializer, pI)
			cT = composite.decodeNullableSerializableElement(descriptor, 21, StringSerializer, cT)
			// All 22 low bits are set (2^22 − 1, one per index), because every element was read.
			presentMask = 4194303
		} else {
			while (true) {
				// Returns the next element's index in whatever order the input supplies, or
				// DECODE_DONE at the end; any other index ends decoding with
				// UnknownFieldException.
				val index = composite.decodeElementIndex(descriptor)
				when (index) {
					// Passing the local as the previous value lets a repeated key be decoded
					// against what was already read, and the latest read is what the local keeps.
					0 -> wp = composite.decodeNullableSerializableElement(descriptor, 0, DoubleSerializer, wp)
					1 -> adm = composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer, adm)
					2 -> dp = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, dp)
					3 -> w = composite.decodeNullableSerializableElement(descriptor, 3, IntSerializer, w)
					4 -> h = composite.decodeNullableSerializableElement(descriptor, 4, IntSerializer, h)
					5 -> cU = composite.decodeNullableSerializableElement(descriptor, 5, StringSerializer, cU)
					6 -> iU = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, iU)
					7 -> q1 = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, q1)
					8 -> q2 = composite.decodeNullableSerializableElement(descriptor, 8, StringSerializer, q2)
					9 -> q3 = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, q3)
					10 -> q4 = composite.decodeNullableSerializableElement(descriptor, 10, StringSerializer, q4)
					11 -> exp = composite.decodeNullableSerializableElement(descriptor, 11, IntSerializer, exp)
					12 -> log = composite.decodeNullableSerializableElement(descriptor, 12, IntSerializer, log)
					13 -> rU = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, rU)
					14 -> vU = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, vU)
					15 -> cP = composite.decodeNullableSerializableElement(descriptor, 15, JsonObjectSerializer, cP)
					16 -> rP = composite.decodeNullableSerializableElement(descriptor, 16, JsonObjectSerializer, rP)
					17 -> oP = composite.decodeNullableSerializableElement(descriptor, 17, JsonObjectSerializer, oP)
					18 -> cCP = composite.decodeNullableSerializableElement(descriptor, 18, JsonObjectSerializer, cCP)
					19 -> vP = composite.decodeNullableSerializableElement(descriptor, 19, JsonObjectSerializer, vP)
					20 -> pI = composite.decodeNullableSerializableElement(descriptor, 20, BooleanSerializer, pI)
					21 -> cT = composite.decodeNullableSerializableElement(descriptor, 21, StringSerializer, cT)
					// Leaves the while loop and skips the mask update below, which would otherwise
					// shift by the negative DECODE_DONE value.
					CompositeDecoder.DECODE_DONE -> break
					else -> throw UnknownFieldException(index)
				}
				// For example, input holding only "w" and "pI" sets bits 3 and 20, giving 8 +
				// 1048576 = 1048584.
				presentMask = presentMask or (1 shl index)
			}
		}
		// Must come after the last element is read and before the constructor call, pairing with
		// the beginStructure at the top.
		composite.endStructure(descriptor)
		// serialization constructor: absent fields (bit not set) keep their defaults
		return BidResponse(
			presentMask,
			wp,
			adm,
			dp,
			w,
			h,
			cU,
			iU,
			q1,
			q2,
			q3,
			q4,
			exp,
			log,
			rU,
			vU,
			cP,
			rP,
			oP,
			cCP,
			vP,
			pI,
			cT,
			null
		)
	}

	override fun serialize(encoder: Encoder, `value`: BidResponse) {
		// Uses the same begin, write, end bracketing as deserialize; write$Self writes the fields
		// into the open composite encoder using this descriptor's indices.
		val composite = encoder.beginStructure(descriptor)
		BidResponse.`write$Self`(`value`, composite, descriptor)
		composite.endStructure(descriptor)
	}
}
