/*
 * Keeps a list of CachedField entries per AdInfoType in memory and mirrors each list to
 * AppDatabase under the type's name. The constructor either registers stored key names (write
 * true) or loads stored lists into memory (write false). updateCache writes only when the new list
 * differs from the one held.
 */
package p.haeg.mediation;

import com.mibefen.sdk.utils.CachedField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldCacheRegistry {

    public final Map<AdInfoType, CachedList<CachedField>> cache = new HashMap<>();

    public FieldCacheRegistry(boolean write, AdInfoType... types) {
        // With no types, nothing is registered or loaded and the map stays empty.
        if (types.length < 1) return;
        if (write) {
            registerCacheNames(types);
        } else {
            loadCachedFields(types);
        }
    }

    public final void loadCachedFields(AdInfoType... types) {
        for (AdInfoType type : types) {
            // Types with nothing stored are skipped, so isCached stays false for them.
            if (AppDatabase.getInstance().contains(type.name())) {
                cache.put(type, AppDatabase.getInstance().load(type.name(), CachedField.class));
            }
        }
    }

    /**
     * Registers only names already present in the database. Example: for types A and B with only A
     * stored, just A is registered; with none stored, an empty array is registered.
     */
    public final void registerCacheNames(AdInfoType[] types) {
        List<String> keysToSave = new ArrayList<>();
        for (AdInfoType type : types) {
            if (AppDatabase.getInstance().contains(type.name())) {
                keysToSave.add(type.name());
            }
        }
        AppDatabase.getInstance().registerKeys(keysToSave.toArray(new String[keysToSave.size()]));
    }

    /**
     * Null, empty and UNCACHEABLE lists are ignored. A new type or a size change is stored at
     * once. Lists of equal size are compared element by element with equals, and the list is
     * stored at the first difference. Example: old [a, b] and new [a, c] differ at index 1 and are
     * stored; new [a, b] writes nothing.
     */
    public void updateCache(AdInfoType infoType, CachedList<CachedField> newList) {
        if (newList == null || newList.isEmpty()) return;
        if (infoType == AdInfoType.UNCACHEABLE) return;
        if (cache.containsKey(infoType)) {
            CachedList<CachedField> oldList = cache.get(infoType);
            if (oldList.size() != newList.size()) {
                storeFields(infoType, newList);
            } else {
                for (int i = 0; i < oldList.size(); i++) {
                    if (!oldList.get(i).equals(newList.get(i))) {
                        storeFields(infoType, newList);
                        return;
                    }
                }
            }
        } else {
            storeFields(infoType, newList);
        }
    }

    public final void storeFields(AdInfoType infoType, CachedList<CachedField> newList) {
        // The map keeps the caller's list object itself, so later changes by the caller show
        // through getCachedFields.
        cache.put(infoType, newList);
        AppDatabase.getInstance().save(infoType.name(), newList, CachedField.class);
    }

    public CachedList<CachedField> getCachedFields(AdInfoType infoType) {
        return cache.get(infoType);
    }

    public boolean isCached(AdInfoType infoType) {
        return cache.containsKey(infoType);
    }

}
