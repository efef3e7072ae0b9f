/*
 * Gson-mapped list of clicked offline banner ids, empty by default.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class BannerClickUsage(
    @SerializedName("clicked_offline_banner_id_list")
    val clickedOfflineBannerIdList: List<String> = mutableListOf(),
)
