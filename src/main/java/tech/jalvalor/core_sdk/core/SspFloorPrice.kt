/*
 * Pairs an SSP with a floor price as a value object with hand-written equality, hashing and text
 * form.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP

class SspFloorPrice(
    val ssp: SSP,
    val floorPrice: Double
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SspFloorPrice) {
            return false
        }
        if (ssp != other.ssp) {
            return false
        }
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode so equal objects hash alike.
        return floorPrice.compareTo(other.floorPrice) == 0
    }

    override fun hashCode(): Int {
        val i = ssp.hashCode() * 31
        return floorPrice.hashCode() + i
    }

    override fun toString(): String {
        return "SspFloorPrice(ssp=" + ssp + ", fp=" + floorPrice + ")"
    }
}
