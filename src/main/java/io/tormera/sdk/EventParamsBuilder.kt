package io.tormera.sdk

import android.content.Context

/**
 * The fields every stored event carries: its time, the device and app, and the ad and how it was reached.
 */
internal class EventParamsBuilder(val deviceIds: DeviceIdentifiers) {
    fun buildParams(
        context: Context,
        adType: AdType?,
        advertising: Advertising?,
        creativeId: String?,
        connection: ConnectionSource?,
        click: ClickSource?,
        date: String,
    ): Map<String, String> = buildMap {
        // putAll replaces keys already put, so a device parameter named "timestamp" would win over
        // the date given here.
        put("timestamp", date)
        putAll(DeviceParameters.collect(context))
        // A null field is left out, not stored empty; campaign_id needs both advertising and its
        // campaignId.
        adType?.let { put("ad_type", it.value) }
        advertising?.let { put("advertising_id", it.id) }
        advertising?.campaignId?.let { put("campaign_id", it) }
        creativeId?.let { put("event_object_id", it) }
        connection?.let { put("connection", it.value) }
        click?.let { put("click_source", it.value) }
    }
}
