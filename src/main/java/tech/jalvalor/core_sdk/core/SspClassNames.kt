package tech.jalvalor.core_sdk.core

import java.util.Locale

/**
 * The SSP adapters this program holds, by class name, and the lists the SDK checks SSPs and countries against.
 */
internal object SspClassNames {
    /** Tried in order by CrackleSdk.initialize; a class the app lacks is skipped. */
    val classNames: List<String> = listOf("tech.jalvalor.s3.ZZS3", "tech.jalvalor.s10.ZZS10")

    /** The names of those SSPs, each allowed to load while the device's load is normal. */
    val fallbackList: List<String> = listOf("3", "10")

    /** Lower-case ISO 3166 country codes. */
    val countryCodes: Set<String> = Locale.getISOCountries().map { it.lowercase() }.toSet()
}
