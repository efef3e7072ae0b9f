/*
 * Declares the SDK's persistence contract: typed save/get pairs for each stored record, plus a
 * generic put/get keyed by StorageKeys. The only default method, containsBanner, is built on get
 * alone, so implementers supply just the storage.
 */
package io.tormera.sdk

/**
 * The SDK's stored state: the manifest, the cookie, counters, the ad pickers' and banners' usage.
 */
internal interface BannerHost {
    fun saveUsageByType(type: AdType3, usage: AdPickerUsage)

    fun getUsageByType(type: AdType3): AdPickerUsage

    fun getGeneralStorage(): GeneralStorageData

    fun saveGeneralStorage(generalStorageData: GeneralStorageData)

    fun getManifest(): ManifestConfig?

    fun saveManifest(manifest: SessionState)

    fun getUsageStat(): AdCounters?

    fun saveUsageStat(usageStat: AdCounters)

    fun clearBanners()

    fun updateBannerId(bannerId: String, add: Boolean)

    fun <T> put(key: StorageKeys, value: T)

    fun <T> get(key: StorageKeys): T?

    fun containsBanner(bannerId: String): Boolean {
        // Reads the stored click record and takes its list of banners clicked while offline.
        val clickedBannerIds = get<BannerClickUsage>(StorageKeys.BANNER_STORAGE_KEY)
            ?.clickedOfflineBannerIdList
        // A missing record or list counts as not clicked and gives false.
        return clickedBannerIds?.contains(bannerId) ?: false
    }
}
