/*
 * Builds the base rewarded config with the format key "rewarded".
 */
package p.haeg.mediation

import org.json.JSONObject

class RewardedConfig(obj: JSONObject?) : BaseRewardedConfig(obj,
    "rewarded")
