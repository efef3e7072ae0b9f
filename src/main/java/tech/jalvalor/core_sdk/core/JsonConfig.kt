/*
 * Configures a kotlinx JSON builder to skip unknown keys and parse leniently.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.json.JsonBuilder

private object JsonConfig : (JsonBuilder) -> Unit {

    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
