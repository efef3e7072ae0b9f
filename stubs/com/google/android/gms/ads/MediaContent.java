// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** An ad's main media: its image, whether it has video and its aspect ratio. */
public final class MediaContent {
    private final Drawable mainImage;
    private final boolean hasVideo;
    private final float aspectRatio;

    public MediaContent(Drawable mainImage, boolean hasVideo, float aspectRatio) {
        this.mainImage = mainImage;
        this.hasVideo = hasVideo;
        this.aspectRatio = aspectRatio;
    }

    public Drawable getMainImage() {
        return mainImage;
    }

    public boolean hasVideoContent() {
        return hasVideo;
    }

    /** Width over height; 0 when unknown. */
    public float getAspectRatio() {
        return aspectRatio;
    }
}
