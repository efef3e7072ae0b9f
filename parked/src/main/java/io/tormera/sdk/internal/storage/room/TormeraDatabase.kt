package io.tormera.sdk.internal.storage.room

import androidx.room.RoomDatabase
import io.tormera.sdk.AdDao
import io.tormera.sdk.CampaignDao
import io.tormera.sdk.SessionDao
import io.tormera.sdk.SettingsDao

internal abstract class TormeraDatabase : RoomDatabase() {
    abstract fun adDao(): AdDao

    abstract fun campaignDao(): CampaignDao

    abstract fun sessionDao(): SessionDao

    abstract fun settingsDao(): SettingsDao
}
