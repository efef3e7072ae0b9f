package p.haeg.mediation

import org.json.JSONObject

internal object VastContentCleaner {

    fun stripHtmlResources(jsonObject: JSONObject?): JSONObject? = removeHtmlResources(jsonObject)

    /**
     * Removes single-line &lt;HTMLResource&gt; elements and their contents from the "ge_vast_content" field
     * of the JSON object. Leaves all other content unchanged.
     */
    fun removeHtmlResources(input: JSONObject?): JSONObject? {
        if (input == null) return null
        val vast = input.optString("ge_vast_content", "")
        // The non-greedy match stops at the first closing tag, so two resources on one line are
        // removed one by one rather than together with the text between them. "." does not cross
        // line breaks, so multi-line resources stay.
        val pattern = Regex("<HTMLResource>.*?</HTMLResource>")
        val cleaned = pattern.replace(vast) { matchedResult ->
            matchedResult.value.replace(matchedResult.value, "")
        }
        // This writes into the given object and returns that same instance. A missing field is
        // written back as an empty string.
        return input.put("ge_vast_content", cleaned)
    }
}
