package tech.jalvalor.core_sdk.ads.nativeads;

/**
 * Static helper for folding a string into a running hash.
 */
public final class StringHashCombiner {

    /**
     * Adds the hash of the value to the current hash and multiplies the sum by the given factor.
     *
     * @param value The value to combine.
     * @param hash  The current hash value.
     * @param mod   The multiplier.
     * @return The combined hash value.
     */
    public static int combineStringHash(String value, int hash, int mod) {
        // A null value throws NullPointerException; the sum and product wrap on int overflow.
        return (value.hashCode() + hash) * mod;
    }
}
