package tech.jalvalor.cracklertbsdk

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The RTB SDK's stored settings (controls config, opt and VAST params). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "crackle_rtb")
