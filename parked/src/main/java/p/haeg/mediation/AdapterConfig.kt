/*
 * Builds per-format ad-network settings from a JSON config. The constructor picks the sub-object
 * keyed by adFormat, and loadAllConfigs then fills every details field from its own key. A field
 * falls back to a fixed default object when its key is missing or does not hold a JSON object.
 * Format id, priority and timeout come from AdConfigData instead, which gets the whole JSON and a
 * "rewarded" fallback when adFormat is null. The three timing getters all read the one private
 * timing object, so they work only after loadAllConfigs has run.
 */
package p.haeg.mediation

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject

open class AdapterConfig(obj: JSONObject?, adFormat: String?) : AdConfigSource {

    /**
     * Receives the full obj, not configObj; the "rewarded" fallback applies only here, because the
     * lookup in init uses adFormat exactly as given.
     */
    private val adConfig = AdConfigData(obj, adFormat ?: "rewarded")

    /**
     * Declared above init so that it is already set when loadAllConfigs parses with it, since
     * Kotlin runs initializers and init blocks in textual order.
     */
    private val gson: Gson = GsonBuilder()
        .create()

    /**
     * Starts as an empty object, so a null obj or a missing adFormat key makes every loader fall
     * back to its default. If the key holds something other than an object, optJSONObject yields
     * null, and the safe calls in the loaders give the same defaults.
     */
    private var configObj: JSONObject? = JSONObject()

    init {
        if (obj != null) {
            if (obj.has(adFormat)) {
                configObj = obj.optJSONObject(adFormat)
            }
        }
        loadAllConfigs()
    }

    /**
     * Each lateinit field below is assigned only by its own loader; reading one before
     * loadAllConfigs has run throws UninitializedPropertyAccessException.
     */
    lateinit var biddingInfoObj: RefGenericConfigAdNetworksDetails
    lateinit var biddingDataObj: RefGenericConfigAdNetworksDetails
    lateinit var legacyBiddingInfoObj: RefGenericConfigAdNetworksDetails
    lateinit var legacyBiddingDataObj: RefGenericConfigAdNetworksDetails
    private lateinit var biddingTimingDetail: RefGenericConfigAdNetworksDetails
    lateinit var networkDecisionObj: RefGenericConfigAdNetworksDetails
    lateinit var smashListenerObj: RefGenericConfigAdNetworksDetails
    lateinit var weakRefObj: RefGenericConfigAdNetworksDetails
    lateinit var expirationObj: RefGenericConfigAdNetworksDetails
    lateinit var revenueData: RefJsonConfigAdNetworksDetails

    private fun loadBiddingDataObj() {
        val jsonObject = configObj?.optJSONObject("b_d_obj")
        // Every loader has this shape: Gson parses the sub-object's JSON text into the details
        // class, and a null sub-object selects the hard-coded default instead.
        biddingDataObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(7, 0, 0, null)
    }

    private fun loadBiddingInfoObj() {
        val jsonObject = configObj?.optJSONObject("b_i_obj")
        biddingInfoObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(3, 0, 0, null)
    }

    private fun loadBiddingTimingDetail() {
        val jsonObject = configObj?.optJSONObject("b_t_d_c")
        biddingTimingDetail = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(30, 50, 3, null)
    }

    private fun loadExpirationObj() {
        val jsonObject = configObj?.optJSONObject("exp_obj")
        expirationObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(3, 0, 0, null)
    }

    private fun loadLegacyBiddingDataObj() {
        val jsonObject = configObj?.optJSONObject("l_b_d_obj")
        legacyBiddingDataObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(5, 0, 0, null)
    }

    private fun loadLegacyBiddingInfoObj() {
        val jsonObject = configObj?.optJSONObject("l_b_i_obj")
        legacyBiddingInfoObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(5, 0, 0, null)
    }

    private fun loadNetworkDecisionObj() {
        val jsonObject = configObj?.optJSONObject("n_d_obj")
        networkDecisionObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(6, 0, 0, null)
    }

    private fun loadRevenueData() {
        val jsonObject = configObj?.optJSONObject("rv_j_d")
        revenueData = jsonObject?.let {
            // Falls back to the no-argument default rather than to fixed numbers, unlike the other
            // loaders.
            gson.fromJson(it.toString(), RefJsonConfigAdNetworksDetails::class.java)
        } ?: RefJsonConfigAdNetworksDetails()
    }

    private fun loadSmashListenerObj() {
        val jsonObject = configObj?.optJSONObject("s_l_obj")
        smashListenerObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(7, 0, 0, null)
    }

    private fun loadWeakRefObj() {
        val jsonObject = configObj?.optJSONObject("wr_obj")
        weakRefObj = jsonObject?.let {
            gson.fromJson(it.toString(), RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails(0, 0, 0, null)
    }

    /**
     * Called from init, so an override runs before the subclass's own property initializers, and
     * an override that skips super leaves these fields unset. The loaders do not depend on each
     * other, so their order here does not change any result.
     */
    open fun loadAllConfigs() {
        loadBiddingInfoObj()
        loadBiddingDataObj()
        loadLegacyBiddingInfoObj()
        loadLegacyBiddingDataObj()
        loadBiddingTimingDetail()
        loadNetworkDecisionObj()
        loadSmashListenerObj()
        loadWeakRefObj()
        loadExpirationObj()
        loadRevenueData()
    }

    fun getVastMd(): Int {
        // toInt converts the parsed value to Int; when "b_t_d_c" was absent, this reads from the
        // default built in loadBiddingTimingDetail.
        return biddingTimingDetail.vastMD.toInt()
    }

    fun getJsonMd(): Int {
        return biddingTimingDetail.jsonMD.toInt()
    }

    fun getMd(): Int {
        return biddingTimingDetail.md.toInt()
    }

    override fun getFormatId(): Int {
        // These three AdConfigSource overrides delegate to adConfig and never read configObj or
        // the loaded details.
        return adConfig.getFormatId()
    }

    override fun getPriority(): Int {
        return adConfig.getPriority()
    }

    override fun getTimeout(): Int {
        return adConfig.getTimeout()
    }
}
