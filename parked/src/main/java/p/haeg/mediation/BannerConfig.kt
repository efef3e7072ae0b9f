/*
 * Banner config: hands the JSON object and the name "banner" to AdConfigBase.
 */
package p.haeg.mediation

import org.json.JSONObject

class BannerConfig(obj: JSONObject) : AdConfigBase(obj, "banner")
