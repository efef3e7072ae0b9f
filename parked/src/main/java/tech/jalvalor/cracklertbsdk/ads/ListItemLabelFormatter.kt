/*
 * Formats a name-value pair as its name, one space, then its value.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.NameValuePair

val ListItemLabelFormatter: (NameValuePair) -> String = {
    "${it.name} ${it.value}"
}
