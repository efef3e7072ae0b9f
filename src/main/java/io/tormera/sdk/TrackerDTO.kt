package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Tracking urls of ad events
 */
data class TrackerDTO(
    @SerializedName("impression")
    val impression: ArrayList<String>? = null,
    @SerializedName("reward_click")
    val rewardClick: ArrayList<String>? = null,
    @SerializedName("reward_impression")
    val rewardImpression: ArrayList<String>? = null,
    @SerializedName("skip")
    val skip: ArrayList<String>? = null,
    @SerializedName("ad_reward")
    val adReward: ArrayList<String>? = null,
    @SerializedName("video_start")
    val videoStart: ArrayList<String>? = null,
    @SerializedName("video_1st_quartile")
    val video1stQuartile: ArrayList<String>? = null,
    @SerializedName("video_midpoint")
    val videoMidpoint: ArrayList<String>? = null,
    @SerializedName("video_3rd_quartile")
    val video3rdQuartile: ArrayList<String>? = null,
    @SerializedName("video_end")
    val videoEnd: ArrayList<String>? = null,
)
