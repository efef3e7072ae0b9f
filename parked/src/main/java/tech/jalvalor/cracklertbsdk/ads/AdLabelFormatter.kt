package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast4.NameValuePair

/**
 * Formats a pair as "name value"
 * */
private val AdLabelFormatter: (NameValuePair) -> String get() = { "${it.name} ${it.value}" }
