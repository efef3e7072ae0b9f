/*
 * Gson exclusion rule that always drops fields named jumpResult, keeps only one creativeId field,
 * and never skips a class.
 */
package p.haeg.mediation;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonFieldExclusionStrategy implements ExclusionStrategy {
    /**
     * Counts creativeId fields across every call and is never reset, for this instance's whole
     * life.
     */
    public int creativeIdCount = 0;

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Only the first "creativeId" field seen is kept
        if (f.getName().equals("creativeId")) {
            creativeIdCount++;
            return creativeIdCount > 1;
        }
        if (f.getName().equals("jumpResult")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
