package io.tormera.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.google.gson.Gson
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers

/**
 * The components that outlive a session: storage, the events database, the device's ids, the network monitor and
 * the analytics tracker.
 */
internal class ComponentProvider(private val context: Context) {
    val startTime = SystemClock.elapsedRealtime()

    val storage: BannerHost by lazy {
        SharedPrefsStorage(context.getSharedPreferences("tormera_sdk", Context.MODE_PRIVATE), TagLogger("SharedPrefsStorage"))
    }

    val database: TormeraDatabase by lazy {
        TormeraDatabase(context)
    }

    val idProvider: DeviceIdentifiers by lazy {
        DeviceIdentifiers().apply {
            cookie = ClientIdStore(storage)
            androidId = AndroidIdProvider(context)
            advertisingId = AdvertisingId(context)
            deviceInfo = DeviceInfo
        }
    }

    val networkMonitor: NetworkMonitor by lazy {
        NetworkMonitor(TagLogger("NetworkMonitor"), Dispatchers.IO).apply {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkRequest = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        }
    }

    val config = ConfigProvider { storage.getManifest()?.manifest?.meta }

    /** The ads' tracker events. */
    val adEvents: EventStorage by lazy {
        EventRepository2(
            context,
            database.adDao(),
            idProvider,
            EventParamsBuilder(idProvider),
            TrackerUrlFilter(config),
            TagLogger("EventRepository"),
            Dispatchers.IO,
        )
    }

    private val analytics: EventTracker by lazy {
        EventTracker2(
            startTime,
            context,
            database.sessionDao(),
            idProvider,
            { emptyList() },
            EventParamsBuilder(idProvider),
            storage,
            TagLogger("EventTracker"),
            Dispatchers.IO,
        )
    }

    fun analyticsTracker(): EventTracker = analytics

    /** The rewards of ads installed offline, kept across sessions. */
    val rewards: RewardRepository by lazy {
        RewardRepository(database.rewardDao(), TagLogger("RewardRepository"), Dispatchers.IO)
    }

    companion object {
        val gson = Gson()
    }
}
