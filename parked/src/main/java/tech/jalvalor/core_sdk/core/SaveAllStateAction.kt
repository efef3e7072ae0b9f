package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.serializer

/**
 * Writes every stats snapshot in one edit; empty collections remove their key rather than storing
 * empty JSON.
 */
private val SaveAllStateAction: suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[ConfigRepository.userInfoKey] = ConfigRepository.json.encodeToString(
        serializer(), AdCacheManager.statsConfig
    )
    preferences[ConfigRepository.sdkDataInfoKey] = ConfigRepository.json.encodeToString(
        serializer(), SdkStore.stats
    )
    SdkStore.inHouseStats.copy(
        // Drop entries whose counters are both zero
        statsStore = ThreadSafeList(backing = SdkStore.inHouseStats.statsStore.backing
            .filter { it.imp != 0 || it.req != 0 }
            .toCollection(CopyOnWriteArrayList())
        )
    ).let { store ->
        if (store.statsStore.backing.isEmpty()) {
            // Nothing left after dropping all-zero counters, so no stale entry survives.
            preferences.remove(ConfigRepository.serverDataInfoKey)
        } else {
            preferences[ConfigRepository.serverDataInfoKey] = ConfigRepository.json.encodeToString(
                serializer(), store
            )
        }
    }
    if (InHouseAdStats.freq.freqCapStore.backing.isEmpty()) {
        preferences.remove(ConfigRepository.freqCapInfoKey)
    } else {
        preferences[ConfigRepository.freqCapInfoKey] = ConfigRepository.json.encodeToString(
            serializer(), InHouseAdStats.freq
        )
    }
    BidAuction.queue.toList().mapNotNull {
        (it.isStormStored && it.params is String).takeIf { b -> b }?.let { _ ->
            StoredRequest(
                tmax = it.tmax,
                seatId = it.seatId,
                id = it.id,
                params = it.params as String,
                storedIds = it.storedIds,
                formats = it.formats,
            )
        }
    }.also { list ->
        if (list.isEmpty()) {
            preferences.remove(ConfigRepository.inAppSspInfoKey)
        } else {
            preferences[ConfigRepository.inAppSspInfoKey] = ConfigRepository.json.encodeToString(
                serializer(), StoredRequestList().also { it.requestStore.backing.addAll(list) })
        }
    }
    preferences.remove(ConfigRepository.dataInfoKey)
}
