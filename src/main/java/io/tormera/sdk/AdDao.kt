package io.tormera.sdk

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent

/**
 * The ads' tracker events, each a tracker URL to ping.
 */
internal class AdDao(helper: SQLiteOpenHelper) : EventDatabase<StorableAdvertisingEvent>(helper, TABLE) {
    /**
     * The keys must match the columns in CREATE. Every column is NOT NULL, so no field may be
     * null.
     */
    override fun toValues(event: StorableAdvertisingEvent) = ContentValues().apply {
        // id is the primary key, so no two stored events may share it.
        put("id", event.id)
        put("advertising_id", event.advertisingId)
        put("timestamp", event.timestamp)
        put("type", event.type)
        put("url", event.url)
        put("payload", event.payload)
        put("session_id", event.sessionId)
        put("cookie_id", event.cookieId)
    }

    /**
     * The columns are read back in the constructor's parameter order; timestamp is the only
     * integer column.
     */
    override fun fromCursor(cursor: Cursor) = with(cursor) {
        StorableAdvertisingEvent(
            text("id"),
            text("advertising_id"),
            long("timestamp"),
            text("type"),
            text("url"),
            text("payload"),
            text("session_id"),
            text("cookie_id"),
        )
    }

    companion object {
        const val TABLE = "advertising_event"
        const val CREATE = "CREATE TABLE $TABLE (id TEXT PRIMARY KEY NOT NULL, advertising_id TEXT NOT NULL, " +
            "timestamp INTEGER NOT NULL, type TEXT NOT NULL, url TEXT NOT NULL, payload TEXT NOT NULL, " +
            "session_id TEXT NOT NULL, cookie_id TEXT NOT NULL)"
    }
}
