package io.tormera.sdk

/**
 * The rules by which payload fields are dropped before an event is stored.
 */
internal fun interface PayloadFieldFilter {
    fun rules(): List<Rule>

    fun interface Rule {
        // A field whose key and value match is dropped.
        fun matches(key: String, value: Any): Boolean
    }
}
