/*
 * Builds an API request whose URL joins a configured base and path, each with a fallback, and
 * whose body is submit JSON carrying collected PimpData.
 */
package p.haeg.mediation

import com.mibefen.sdk.configuration.model.pimp.PimpData
import org.json.JSONObject

class PimpRequest<T> : ApiRequest<T>() {

    /**
     * Only the scheme is fixed here; the base value must supply the leading slashes, as its
     * fallback does.
     */
    override fun getEndpointUrl() = "https:${
        ConfigHolder.getEndpoints().getString("apiUrl", "//gw.example/api/")
    }${
        ConfigHolder.getEndpoints().getString("pimpEndpoint", "v1/sdkpimp")
    }"

    override fun buildParams(): JSONObject {
        val config = AdRequestData(null, null)
        return config.toSubmitJson(
            useSDKKeyForReq = true,
            isReportDelta = false,
            useStackTrace = false,
            stackFormat = "json",
            pimpData = PimpData.collect()
        )
    }
}
