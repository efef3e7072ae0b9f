/*
 * Maps an advertising record to its id, usable wherever a function is expected.
 */
package io.tormera.sdk

internal object AdIdMapper : (Advertising) -> String {

    override fun invoke(advertising: Advertising): String =
        advertising.id

}
