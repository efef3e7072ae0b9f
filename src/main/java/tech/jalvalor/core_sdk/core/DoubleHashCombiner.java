package tech.jalvalor.core_sdk.core;

/**
 * Static helper for folding a double into a running hash.
 */
public final class DoubleHashCombiner {

    /**
     * Adds the hash of the value to the current hash and multiplies the sum by the given factor.
     *
     * @param value The value to combine.
     * @param hash  The current hash value.
     * @param mod   The multiplier.
     * @return The combined hash value.
     */
    public static int combineDoubleHash(double value, int hash, int mod) {
        // Double.hashCode XORs the high and low halves of the bit pattern; the product wraps on
        // overflow.
        return (Double.hashCode(value) + hash) * mod;
    }
}
