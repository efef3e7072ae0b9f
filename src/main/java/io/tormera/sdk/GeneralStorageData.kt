/*
 * Gson-mapped stored record of when manifest data last synced successfully; the value is null
 * until set.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class GeneralStorageData(

    @field:SerializedName("timestamp_since_last_successful_manifest_data_sync")
    var timestampSinceLastSuccessfulManifestDataSync: Long? = null,
)
