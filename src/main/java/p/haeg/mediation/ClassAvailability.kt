package p.haeg.mediation

import com.mibefen.sdk.engine.adformat.AdFormat

object ClassAvailability {
    @JvmStatic
    fun isAvailable(className: String): Boolean = try {
        // Loading runs the class's static initializers; only ClassNotFoundException counts as
        // absent, and other errors propagate.
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * A null list contains nothing.
     */
    @JvmStatic
    fun containsAdFormat(adFormats: List<AdFormat>?, adFormat: AdFormat): Boolean = adFormats?.contains(adFormat) == true
}
