package io.tormera.sdk

/**
 * The SharedPreferences keys of SharedPrefsStorage, each with the type stored under it as JSON.
 */
internal enum class StorageKeys(val key: String, val type: Class<*>) {
    /**
     * Renaming a key string loses what was saved under it; both ad pickers store AdPickerUsage
     * under separate keys.
     */
    USAGE_STAT_STORAGE_KEY("usage_stat", AdCounters::class.java),
    FULLSCREEN_AD_PICKER_STORAGE_KEY("fullscreen_ad_picker", AdPickerUsage::class.java),
    BANNER_AD_PICKER_STORAGE_KEY("banner_ad_picker", AdPickerUsage::class.java),
    MANIFEST_STORAGE_KEY("manifest", ManifestConfig::class.java),
    COOKIE_STORAGE_KEY("cookie", CookieId::class.java),
    GENERAL_STORAGE_KEY("general", GeneralStorageData::class.java),
    BANNER_STORAGE_KEY("banner", BannerClickUsage::class.java),
}
