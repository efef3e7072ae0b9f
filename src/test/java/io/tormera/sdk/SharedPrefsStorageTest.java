package io.tormera.sdk;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsStorageTest {
    @Test
    public void theMigrationMovesOnlyUnknownKeysAndKeepsTheStoredOnes() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("tormera_sdk", 0);
        // Both entries are written before the storage exists, so the migration in its constructor
        // sees them.
        preferences.edit().putString("general", "{\"timestamp_since_last_successful_manifest_data_sync\":5}")
                .putString("old_cookie", "{\"a\":\"c-9\"}").commit();
        SharedPrefsStorage storage = new SharedPrefsStorage(preferences, new TagLogger("SharedPrefsStorage"));
        assertEquals(Long.valueOf(5), storage.getGeneralStorage().getTimestampSinceLastSuccessfulManifestDataSync());
        // The unknown key is gone, while "general" was kept and still reads as 5.
        assertEquals(null, preferences.getString("old_cookie", null));
    }
}
