/*
 * Parses per-owner player configs from the "player" object under the ad-format key and answers
 * lookups by ad data type. Each owner entry is deserialized with Gson and then set up. A lookup
 * falls back from the requested owner to the first parsed entry, then to a default
 * RefPlayerConfigBase.
 */
package p.haeg.mediation

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.adformat.AdDataType
import com.google.gson.Gson
import org.json.JSONObject

open class PlayerConfigs(jsonObject: JSONObject?, val adFormat: String) {

    private val playerConfigs: MutableMap<String, RefPlayerConfigAdNetworksDetails> = mutableMapOf()

    init {
        jsonObject?.optJSONObject(adFormat)?.optJSONObject("player")?.let { playerJsonDetails ->
            try {
                // A sole "base" key means the whole object is one details block, stored under
                // "none". For example, {"base":{}} gives one entry, while {"ad":{},"x":{}} gives
                // two.
                val keysIsBase =
                    playerJsonDetails.keys().asSequence().toList() == listOf("base")
                if (keysIsBase) {
                    val refDetails = parsePlayerDetails(playerJsonDetails)
                    playerConfigs["none"] = refDetails
                } else {
                    for (owner in playerJsonDetails.keys()) {
                        val refDetails =
                            parsePlayerDetails(playerJsonDetails.optJSONObject(owner))
                        playerConfigs[owner] = refDetails
                    }
                }
            } catch (ex: Exception) {
                // Parse errors are logged, and entries stored before the failure are kept.
                ex.logError()
            }
        }
    }

    fun getPlayerConfig(adDataType: AdDataType): RefPlayerConfigBase {
        return getPlayerConfigFor(adDataType, PlayerConfigOwner.AD)
    }

    fun getPlayerConfigFor(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase {
        return if (playerConfigs.containsKey(playerConfigOwner.configName)) {
            playerConfigs[playerConfigOwner.configName]?.getPlayerConfig(adDataType)
        } else {
            // An unknown owner gets the first entry in insertion order, which mutableMapOf
            // preserves.
            playerConfigs.values.firstOrNull()?.getPlayerConfig(adDataType)
        } ?: RefPlayerConfigBase()
    }

    fun parsePlayerDetails(playerJsonDetails: JSONObject?): RefPlayerConfigAdNetworksDetails {
        return Gson().fromJson(
            playerJsonDetails?.toString(),
            RefPlayerConfigAdNetworksDetails::class.java
        ).apply {
            setup()
        }
    }
}
