package io.tormera.sdk

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent

/**
 * The session's analytics events.
 */
internal class SessionDao(helper: SQLiteOpenHelper) : EventDatabase<StorableAnalyticEvent>(helper, TABLE) {
    override fun toValues(event: StorableAnalyticEvent) = ContentValues().apply {
        put("id", event.id)
        put("name", event.name)
        put("timestamp", event.timestamp)
        put("session_id", event.sessionId)
        put("cookie_id", event.cookieId)
        put("params", event.params)
        // Stored by name and read back with valueOf, so renaming a Priority breaks stored rows.
        put("priority", event.priority.name)
    }

    override fun fromCursor(cursor: Cursor) = with(cursor) {
        StorableAnalyticEvent(
            text("id"),
            text("name"),
            long("timestamp"),
            text("session_id"),
            text("cookie_id"),
            text("params"),
            Priority.valueOf(text("priority")),
        )
    }

    companion object {
        const val TABLE = "analytic_event"
        /**
         * Every column is NOT NULL, so toValues must put all seven or the insert fails.
         */
        const val CREATE = "CREATE TABLE $TABLE (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, " +
            "timestamp INTEGER NOT NULL, session_id TEXT NOT NULL, cookie_id TEXT NOT NULL, params TEXT NOT NULL, " +
            "priority TEXT NOT NULL)"
    }
}
