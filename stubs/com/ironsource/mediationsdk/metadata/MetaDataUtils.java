// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): how adapters read the meta
// data the app sets (LevelPlay.setMetaData): a value is formatted for its type, "" when it is not of that type.
package com.ironsource.mediationsdk.metadata;

public class MetaDataUtils {
    public static String formatValueForType(String value, MetaData.MetaDataValueTypes type) {
        // Ignores type, unlike ironSource's, which formats by it.
        String lower = value.trim().toLowerCase();
        return lower.equals("true") || lower.equals("false") ? lower : "";
    }

    /** The key is the wanted one (in any case) and its value was of the type. */
    public static boolean isValidMetaData(String key, String wantedKey, String formattedValue) {
        return key != null && key.equalsIgnoreCase(wantedKey) && !formattedValue.isEmpty();
    }

    public static boolean getMetaDataBooleanValue(String formattedValue) {
        return formattedValue.equals("true");
    }
}
