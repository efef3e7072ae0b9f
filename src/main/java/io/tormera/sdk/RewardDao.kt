package io.tormera.sdk

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import io.tormera.sdk.internal.storage.database.StorableReward

/**
 * The rewards of ads installed offline; the ad is kept as JSON without its cached media.
 */
internal class RewardDao(helper: SQLiteOpenHelper) : EventDatabase<StorableReward>(helper, TABLE) {
    private val gson = Gson()

    override fun toValues(event: StorableReward) = ContentValues().apply {
        put("id", event.id)
        put("ad_type", event.adType)
        put("claimed", event.claimed)
        put("timestamp", event.timestamp)
        // Stored by enum name and read back with valueOf, so renaming a ClickSource breaks stored
        // rows; null stays null.
        put("click_source", event.clickSource?.name)
        put("install_opportunity_tracked", event.wasInstallOpportunityTracked)
        put("install_click_tracked", event.wasInstallClickTracked)
        // The asset is dropped before storing, and fromCursor sets Asset.Empty, so a read reward
        // never carries its cached media.
        put("advertising", gson.toJsonTree(event.advertising).asJsonObject.apply { remove("asset") }.toString())
    }

    override fun fromCursor(cursor: Cursor) = with(cursor) {
        // Booleans come back from INTEGER columns, any nonzero value read as true.
        StorableReward(
            text("id"),
            text("ad_type"),
            long("claimed") != 0L,
            long("timestamp"),
            getString(getColumnIndexOrThrow("click_source"))?.let { ClickSource.valueOf(it) },
            long("install_opportunity_tracked") != 0L,
            long("install_click_tracked") != 0L,
            gson.fromJson(text("advertising"), Advertising::class.java).apply { asset = Advertising.Asset.Empty },
        )
    }

    companion object {
        const val TABLE = "reward"
        /**
         * Column names must match toValues and fromCursor; id is the primary key, one row per
         * reward.
         */
        const val CREATE = "CREATE TABLE $TABLE (id TEXT PRIMARY KEY NOT NULL, ad_type TEXT NOT NULL, " +
            "claimed INTEGER NOT NULL, timestamp INTEGER NOT NULL, click_source TEXT, " +
            "install_opportunity_tracked INTEGER NOT NULL, install_click_tracked INTEGER NOT NULL, advertising TEXT NOT NULL)"
    }
}
