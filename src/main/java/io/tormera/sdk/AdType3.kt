package io.tormera.sdk

/**
 * The ad pickers whose picked ids are kept in storage.
 */
internal enum class AdType3(val storageKey: StorageKeys) {
    /**
     * Each picker uses its own storage key, so full-screen and banner picks never mix.
     */
    FULLSCREEN(StorageKeys.FULLSCREEN_AD_PICKER_STORAGE_KEY),
    BANNER(StorageKeys.BANNER_AD_PICKER_STORAGE_KEY),
}
