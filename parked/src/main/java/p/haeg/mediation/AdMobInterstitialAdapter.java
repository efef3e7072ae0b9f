/*
 * Adapter config for AdMob interstitials. After the base class parses, it reads the tag, obj and
 * l_obj objects of the interstitial section into typed detail objects with Gson. A missing or
 * non-object entry yields a default-constructed object, so tagDetails and both getters return a
 * value once parseConfig has run.
 */
package p.haeg.mediation;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails;

import org.json.JSONObject;

public class AdMobInterstitialAdapter extends BaseAdNetworkConfig {
    public RefGenericConfigAdNetworksDetails objConfig;
    public RefGenericConfigAdNetworksDetails lObjConfig;



    public AdMobInterstitialAdapter(JSONObject objConfig) {
        super(AdInfoType.ADMOB_INTERSTITIAL_CID, objConfig, "interstitial");
        // The interstitial section replaces the base class's formatConfig only when present. The
        // parseConfig call below must come after this step so that the three parsers read that
        // section.
        if (objConfig != null && objConfig.has("interstitial")) {
            this.formatConfig = objConfig.optJSONObject("interstitial");
        }
        parseConfig();
    }


    @Override
    public void parseConfig() {
        super.parseConfig();
        parseTag();
        // Parsing order is independent: each of the three parsers reads its own key of
        // formatConfig and sets only its own field.
        parseObj();
        parseLObj();
    }

    public final void parseTag() {
        JSONObject jsonObject = this.formatConfig.optJSONObject("tag");
        if (jsonObject == null) {
            this.tagDetails = new RefJsonConfigAdNetworksDetails();
        } else {
            this.tagDetails = gson.fromJson(jsonObject.toString(), RefJsonConfigAdNetworksDetails.class);
        }
    }

    public final void parseObj() {
        JSONObject jsonObject = this.formatConfig.optJSONObject("obj");
        if (jsonObject == null) {
            this.objConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            this.objConfig = gson.fromJson(jsonObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public final void parseLObj() {
        JSONObject jsonObject = this.formatConfig.optJSONObject("l_obj");
        if (jsonObject == null) {
            this.lObjConfig = new RefGenericConfigAdNetworksDetails();
        } else {
            this.lObjConfig = gson.fromJson(jsonObject.toString(), RefGenericConfigAdNetworksDetails.class);
        }
    }

    public RefGenericConfigAdNetworksDetails getLObjConfig() {
        return this.lObjConfig;
    }

    public RefGenericConfigAdNetworksDetails getObjConfig() {
        return this.objConfig;
    }
}
