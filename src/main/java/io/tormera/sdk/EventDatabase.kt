package io.tormera.sdk

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The rows of one event table of TormeraDatabase, in the order they were stored; its DAOs (SessionDao, AdDao) map
 * their rows. Observers hear of every write. (Room's generated code can't be had in this build, so the DAOs are
 * written out; every value is bound as a parameter.)
 */
internal abstract class EventDatabase<T : Any>(private val helper: SQLiteOpenHelper, private val table: String) {
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    protected abstract fun toValues(event: T): ContentValues

    protected abstract fun fromCursor(cursor: Cursor): T

    fun insertEvents(events: Array<T>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            events.forEach { db.insertOrThrow(table, null, toValues(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        changed()
    }

    fun loadEvents(): List<T> =
        helper.readableDatabase.query(table, null, null, null, null, null, "timestamp").use { cursor ->
            buildList { while (cursor.moveToNext()) add(fromCursor(cursor)) }
        }

    fun deleteEvents(ids: List<String>) {
        ids.chunked(500).forEach { chunk ->
            helper.writableDatabase.delete(table, "id IN (${chunk.joinToString { "?" }})", chunk.toTypedArray())
        }
        changed()
    }

    fun clearEvents() {
        helper.writableDatabase.delete(table, null, null)
        changed()
    }

    /**
     * Calls changed after each write to the table, until the holder's block is run.
     */
    fun observe(type: Class<T>, changed: () -> Unit): BlockHolder {
        observers.add(changed)
        return BlockHolder { observers.remove(changed) }
    }

    private fun changed() = observers.forEach { it() }

    protected fun Cursor.text(column: String): String = getString(getColumnIndexOrThrow(column))

    protected fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
}
