/*
 * Writes a snapshot of in-memory SDK state into one DataStore preferences edit as JSON, using the
 * shared ApiRepository.json instance. AdCacheManager.statsConfig and SdkStore.stats are written
 * unconditionally. In-house stats, frequency caps and pending bids are stored only when nonempty,
 * and otherwise their keys are removed. Only pending bids that are cacheable and have a String
 * payload become StoredRequest records, with that payload stored as the ad format. The edit ends
 * by removing the data info key.
 */
package tech.jalvalor.core_sdk.core

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.serializer

private val SaveAllStateAction: suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[ApiRepository.userInfoKey] = ApiRepository.json.encodeToString(
        serializer(), AdCacheManager.statsConfig
    )
    preferences[ApiRepository.sdkDataInfoKey] = ApiRepository.json.encodeToString(
        serializer(), SdkStore.stats
    )
    SdkStore.inHouseStats.copy(
        // Drop entries whose counters are both zero
        items = CopyOnWriteList(backing = SdkStore.inHouseStats.items.backing
            .filter { it.weight != 0 || it.rank != 0 }
            .toCollection(CopyOnWriteArrayList())
        )
    ).let { store ->
        if (store.items.backing.isEmpty()) {
            // With items (weight 0, rank 0) and (weight 2, rank 0), only the second is kept. If
            // every entry is zeroed, the key is removed instead of storing an empty list.
            preferences.remove(ApiRepository.serverDataInfoKey)
        } else {
            preferences[ApiRepository.serverDataInfoKey] = ApiRepository.json.encodeToString(
                serializer(), store
            )
        }
    }
    if (AdUnitLoader.frequencyCaps.quotas.backing.isEmpty()) {
        // An empty quota list clears any earlier stored caps.
        preferences.remove(ApiRepository.freqCapInfoKey)
    } else {
        preferences[ApiRepository.freqCapInfoKey] = ApiRepository.json.encodeToString(
            serializer(), AdUnitLoader.frequencyCaps
        )
    }
    BidAuction.pendingBids.toList().mapNotNull {
        (it.cacheable && it.payload is String).takeIf { b -> b }?.let { _ ->
            StoredRequest(
                expiryTime = it.expiresAt,
                sspName = it.sspName,
                adRequestId = it.bidId,
                adFormat = it.payload as String,
                adUnitId = it.creativeId,
                price = it.price,
            )
        }
    }.also { list ->
        if (list.isEmpty()) {
            preferences.remove(ApiRepository.inAppSspInfoKey)
        } else {
            preferences[ApiRepository.inAppSspInfoKey] = ApiRepository.json.encodeToString(
                serializer(), StoredRequestList().also { it.items.backing.addAll(list) })
        }
    }
    preferences.remove(ApiRepository.dataInfoKey)
}
