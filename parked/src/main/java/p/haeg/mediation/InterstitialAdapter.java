/*
 * Unity interstitial config that passes the interstitial section name to UnityBaseConfig.
 */
package p.haeg.mediation;

import org.json.JSONObject;

public class InterstitialAdapter extends UnityBaseConfig {

    public InterstitialAdapter(JSONObject objConfig) {
        super(objConfig, "interstitial");
    }
}
