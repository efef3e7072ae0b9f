/*
 * Bundles a VastAd and its InLineAd with lists of impressions, error URLs, verifications,
 * extensions, video clicks and tracking events held beside them. Companion and icon creatives are
 * kept in separate with-resource and without-resource lists. The class is a plain data holder with
 * no parceling, and companion tracking events are keyed by a nullable string.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class ResolvedVastAd(

    @JvmField
    val vastAd: VastAd,
    @JvmField
    val inline: InLineAd,

    @JvmField
    val collectedImpressions: List<Impression2>,
    @JvmField
    val collectedErrorUrls: List<String>,
    @JvmField
    val collectedVerifications: List<Verification>,

    @JvmField
    val viewableImpression: ViewableImpression?,

    @JvmField
    val wrapperClickThrough: ClickThrough?,
    @JvmField
    val wrapperLinearTrackingEvents: List<TrackingEvent>,
    @JvmField
    val wrapperNonLinearTrackingEvents: List<TrackingEvent>,
    @JvmField
    val wrapperCompanionTrackingEvents: Map<String?, List<TrackingEvent>>,

    @JvmField
    val collectedExtensions: List<VastExtension>,

    @JvmField
    val wrapperVideoClicks: List<VideoClicks>,

    @JvmField
    val companionsWithResource: List<Creative>,
    @JvmField
    val companionsWithoutResource: List<Creative>,

    @JvmField
    val iconsWithResource: List<Creative>,
    @JvmField
    val iconsWithoutResource: List<Creative>

) {

    /**
     * Returns a click-through URL rather than a system name: the inline lookup result, else the
     * wrapper's URL, else an empty string.
     */
    fun getAdSystemName(): String {
        // map walks every creative before firstOrNull picks one, so with URLs null, "a", "b" the
        // result is "a".
        return try {
            // First click-through url among the inline creatives, else the wrapper's one.
            val clickThroughUrl = inline.creatives.map { it.linear?.videoClicks?.clickThrough?.url }
                .firstOrNull { it != null } ?: wrapperClickThrough?.url

            clickThroughUrl
        } catch (e: Throwable) {
            // Any Throwable from the inline lookup falls back to the wrapper URL, and the trailing
            // ?: turns a null from either branch into an empty string.
            wrapperClickThrough?.url
        } ?: ""
    }

    /**
     * Lists all sixteen properties in declaration order, in the same form a data class would
     * generate.
     */
    override fun toString(): String {
        return "ResolvedVastAd(" +
                "vastAd=$vastAd, " +
                "inline=$inline, " +
                "collectedImpressions=$collectedImpressions, " +
                "collectedErrorUrls=$collectedErrorUrls, " +
                "collectedVerifications=$collectedVerifications, " +
                "viewableImpression=$viewableImpression, " +
                "wrapperClickThrough=$wrapperClickThrough, " +
                "wrapperLinearTrackingEvents=$wrapperLinearTrackingEvents, " +
                "wrapperNonLinearTrackingEvents=$wrapperNonLinearTrackingEvents, " +
                "wrapperCompanionTrackingEvents=$wrapperCompanionTrackingEvents, " +
                "collectedExtensions=$collectedExtensions, " +
                "wrapperVideoClicks=$wrapperVideoClicks, " +
                "companionsWithResource=$companionsWithResource, " +
                "companionsWithoutResource=$companionsWithoutResource, " +
                "iconsWithResource=$iconsWithResource, " +
                "iconsWithoutResource=$iconsWithoutResource)"
    }
}
