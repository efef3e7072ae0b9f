/*
 * Holds reflection identifiers for native ads. The secondary constructor leaves the object and
 * custom identifiers null.
 */
package p.haeg.mediation

data class AdmobGamNativeAdReflectionIds(
    val jsonReflectionId: AdObjectType,
    private val objectReflectionId: AdObjectType?,
    private val customObjectReflectionId: AdObjectType?
) {
    constructor(jsonReflectionId: AdObjectType) : this(jsonReflectionId, null, null)
}
