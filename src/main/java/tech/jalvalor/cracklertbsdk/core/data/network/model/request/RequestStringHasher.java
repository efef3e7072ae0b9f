package tech.jalvalor.cracklertbsdk.core.data.network.model.request;

/**
 * Static helper for folding a string into a running hash.
 */
public abstract class RequestStringHasher {

    /**
     * Adds the hash of the value to the current hash and multiplies the sum by the given factor.
     *
     * @param v The value to combine.
     * @param r The current hash value.
     * @param x The multiplier.
     * @return The combined hash value.
     */
    public static int combineStringHash(String v, int r, int x) {
        // A null v throws NullPointerException; int overflow wraps silently.
        return (v.hashCode() + r) * x;
    }
}
