package tech.jalvalor.core_sdk

/**
 * Settings the publisher gives the SDK; null means not set. Callers read them both as properties and as
 * functions, so each property's JVM getter is renamed to leave room for the function of the same name.
 */
object CrackleSettings {
    /** Test mode: only SSPs that support Crackle test ads take part, with their test ad units. */
    @get:JvmName("isTestAdEnabledValue")
    @Volatile
    var isTestAdEnabled: Boolean? = null
    /**
     * A Boolean property named is… keeps that name for its getter, which without the rename would
     * clash with this function.
     */
    fun isTestAdEnabled(): Boolean? = isTestAdEnabled

    /** Child-directed treatment for every request. */
    @get:JvmName("isChildUserValue")
    @Volatile
    var isChildUser: Boolean? = null
    fun isChildUser(): Boolean? = isChildUser

    /** Video ads start muted. */
    @get:JvmName("isVideoMutedValue")
    @Volatile
    var isVideoMuted: Boolean? = null
    fun isVideoMuted(): Boolean? = isVideoMuted

    /** The user's GDPR consent to personalised ads. */
    @get:JvmName("gdprConsentValue")
    @Volatile
    var gdprConsent: Boolean? = null
    /**
     * The property's getter would otherwise also be getGdprConsent, the same JVM name as this
     * function.
     */
    fun getGdprConsent(): Boolean? = gdprConsent

    /** The user asked not to be tracked (restricted data processing). */
    @get:JvmName("doNotTrackStatusValue")
    @Volatile
    var doNotTrackStatus: Boolean? = null
    fun getDoNotTrackStatus(): Boolean? = doNotTrackStatus
}
