/*
 * Turns the JSON object for one ad format into four Gson-mapped detail objects: "wv", "obj",
 * "wv_dpc" and "lp_adap". A missing key gives a default-constructed instance, so the lateinit
 * fields are all set once construction finishes. The loaders read the json field, which must be
 * ready before the init block runs.
 */
package p.haeg.mediation

import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.google.gson.GsonBuilder
import org.json.JSONObject

abstract class AdNetworkConfigBase(
    obj: JSONObject?,
    adFormat: String,
) : PlayerConfigs(obj, adFormat) {
    private val gson = GsonBuilder().create()
    /**
     * Refers to the constructor parameter obj, not the lateinit property of the same name. A null
     * obj or a missing format key gives an empty object, so every loader falls back to its
     * default.
     */
    private val json = obj?.optJSONObject(adFormat) ?: JSONObject()

    lateinit var wv: RefGenericConfigAdNetworksDetails
    lateinit var obj: RefGenericConfigAdNetworksDetails
    lateinit var dynamicWV: RefDynamicPollerConfigAdNetworksDetails
    lateinit var levelPlayAdapter: RefGenericConfigAdNetworksDetails


    /**
     * Kotlin runs initializers in the order they are declared, so gson and json above are already
     * set here. Putting this block above them would make the loaders read nulls.
     */
    init {
        loadAllConfigs()
        loadLevelPlayConfig()
    }

    private fun loadWebViewConfig() {
        wv =
            json.optJSONObject("wv")?.let { gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java) }
                ?: RefGenericConfigAdNetworksDetails()
    }

    private fun loadObjConfig() {
        obj =
            json.optJSONObject("obj")?.let { gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java) }
                ?: RefGenericConfigAdNetworksDetails()
    }

    private fun loadDynamicWvConfig() {
        dynamicWV =
            json.optJSONObject("wv_dpc")?.let { gson.fromJson(it.toString(), RefDynamicPollerConfigAdNetworksDetails::class.java) }
                ?: RefDynamicPollerConfigAdNetworksDetails()
    }

    private fun loadLevelPlayConfig() {
        levelPlayAdapter = json.optJSONObject("lp_adap")?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }


    private fun loadAllConfigs() {
        loadWebViewConfig()
        loadObjConfig()
        loadDynamicWvConfig()
    }
}
