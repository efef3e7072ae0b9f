/*
 * Formats a name-value pair as its name, a space, then its value.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.NameValuePair

object ItemLabelFormatter {
    val FORMATTER: (NameValuePair) -> String = { "${it.name} ${it.value}" }
}
