package io.tormera.sdk

internal interface BannerHost : AdSession, AdEventSource, AdListener, AdTimer, AdStatsSource, AdConfigSource {

    fun containsBanner(bannerId: String): Boolean {
        // Implementations are expected to also provide the keyed storage
        val clickedBannerIds = (this as KeyValueStore).get<BannerListHolder>(StorageKey.BANNER_STORAGE_KEY)
            ?.getClickedOfflineBannerIdList()
        // With no stored banner list, every banner counts as not contained.
        return clickedBannerIds?.contains(bannerId) ?: false
    }
}
