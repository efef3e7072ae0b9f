/*
 * Describes the app an ad promotes; the icon URL may be absent.
 */
package io.tormera.sdk

data class TargetApp(
    val storeId: String,
    val storeName: String,
    val iconUrl: String?,
) {

    companion object

}
