/*
 * Collects the resource ids of a native ad layout and its child views into an immutable holder
 * that can only be created through the nested Builder. Each Builder setter stores one id and
 * returns the same Builder, so calls chain, and build copies the current values into a new binder.
 * Any id never set stays at -1.
 */
package tech.jalvalor.core_sdk.ads.nativeads

/**
 * The private constructor leaves Builder.build as the only way to create an instance, and every
 * field is fixed once built.
 */
class CrackleNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val headlineTextViewId: Int,
    val advertiserTextViewId: Int,
    val bodyTextViewId: Int,
    val iconImageViewId: Int,
    val optionsContentViewGroupId: Int,
    val starRatingContentViewGroupId: Int,
    val mediaContentViewGroupId: Int,
    val callToActionButtonId: Int
) {
    /**
     * layoutResourceId is fixed when the Builder is created and has no setter, so calling
     * Builder() with no argument leaves it at -1.
     */
    class Builder(private val layoutResourceId: Int = -1) {
        /**
         * -1 marks an id that was never set, and build passes it through unchanged without any
         * check.
         */
        private var headlineTextViewId: Int = -1
        private var advertiserTextViewId: Int = -1
        private var bodyTextViewId: Int = -1
        private var iconImageViewId: Int = -1
        private var optionsContentViewGroupId: Int = -1
        private var starRatingContentViewGroupId: Int = -1
        private var mediaContentViewGroupId: Int = -1
        private var callToActionButtonId: Int = -1

        fun setHeadlineTextViewId(headlineTextViewId: Int) = apply {
            this.headlineTextViewId = headlineTextViewId
        }

        fun setAdvertiserTextViewId(advertiserTextViewId: Int) = apply {
            this.advertiserTextViewId = advertiserTextViewId
        }

        fun setBodyTextViewId(bodyTextViewId: Int) = apply {
            this.bodyTextViewId = bodyTextViewId
        }

        fun setIconImageViewId(iconImageViewId: Int) = apply {
            this.iconImageViewId = iconImageViewId
        }

        fun setOptionsContentViewGroupId(optionsContentViewGroupId: Int) = apply {
            this.optionsContentViewGroupId = optionsContentViewGroupId
        }

        fun setStarRatingContentViewGroupId(starRatingContentViewGroupId: Int) = apply {
            this.starRatingContentViewGroupId = starRatingContentViewGroupId
        }

        fun setMediaContentViewGroupId(mediaContentViewGroupId: Int) = apply {
            this.mediaContentViewGroupId = mediaContentViewGroupId
        }

        fun setCallToActionButtonId(callToActionButtonId: Int) = apply {
            this.callToActionButtonId = callToActionButtonId
        }

        /**
         * Each call creates a new binder from the current values, so the Builder can be changed
         * and built again without affecting binders already made.
         */
        fun build(): CrackleNativeAdViewBinder {
            return CrackleNativeAdViewBinder(
                layoutResourceId = layoutResourceId,
                headlineTextViewId = headlineTextViewId,
                advertiserTextViewId = advertiserTextViewId,
                bodyTextViewId = bodyTextViewId,
                iconImageViewId = iconImageViewId,
                optionsContentViewGroupId = optionsContentViewGroupId,
                starRatingContentViewGroupId = starRatingContentViewGroupId,
                mediaContentViewGroupId = mediaContentViewGroupId,
                callToActionButtonId = callToActionButtonId
            )
        }
    }
}
