package io.tormera.sdk.internal.storage.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.tormera.sdk.AdDao
import io.tormera.sdk.RewardDao
import io.tormera.sdk.SessionDao

/**
 * The events waiting to be sent (the ads' tracker events and the session's analytics events) and the rewards. Room's generated
 * code can't be had in this build (kapt stubs the whole module, and its stubs of other SDKs' generic serializers
 * fail), so this is a plain SQLite database with the three DAOs the jobs use; the first draft's campaign and settings
 * DAOs name no table and are left out.
 */
internal class TormeraDatabase(context: Context) : SQLiteOpenHelper(context, "tormera_sdk.db", null, 1) {
    /**
     * One instance of each DAO per helper; the getters below always return these same instances.
     */
    private val adDao = AdDao(this)
    private val sessionDao = SessionDao(this)
    private val rewardDao = RewardDao(this)

    fun adDao(): AdDao = adDao

    fun sessionDao(): SessionDao = sessionDao

    fun rewardDao(): RewardDao = rewardDao

    /**
     * Runs once, when the database file is first created, inside a transaction SQLiteOpenHelper
     * opens around this call.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(AdDao.CREATE)
        db.execSQL(SessionDao.CREATE)
        db.execSQL(RewardDao.CREATE)
    }

    /**
     * Called only when the stored version is below 1, so with version 1 no migration ever runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
