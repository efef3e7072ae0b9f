package tech.jalvalor.cracklertbsdk.core.data.network.model.request;

/**
 * Static helper for folding an int into a running hash.
 */
public abstract class RequestIntHasher {

    /**
     * Adds the hash of the value to the current hash and multiplies the sum by the given factor.
     *
     * @param v The value to combine.
     * @param r The current hash value.
     * @param x The multiplier.
     * @return The combined hash value.
     */
    public static int combineIntHash(int v, int r, int x) {
        // Integer.hashCode(v) equals v, so (2, 5, 31) gives 217; overflow wraps.
        return (Integer.hashCode(v) + r) * x;
    }
}
