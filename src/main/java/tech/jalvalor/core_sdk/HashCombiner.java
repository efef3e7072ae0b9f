package tech.jalvalor.core_sdk;

/**
 * Static helpers for folding an int into a running hash, one multiply step at a time.
 */
public final class HashCombiner {

    /**
     * Adds the hash of the value to the current hash and multiplies the sum by the given factor.
     *
     * @param value The value to combine.
     * @param hash  The current hash value.
     * @param mod   The multiplier.
     * @return The combined hash value.
     */
    public static int combineHash(int value, int hash, int mod) {
        // Integer.hashCode(value) is the value itself, so (3, 10, 31) gives 403; overflow wraps
        // silently.
        return (Integer.hashCode(value) + hash) * mod;
    }
}
