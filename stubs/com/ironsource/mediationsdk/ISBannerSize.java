// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): a banner's size in dp.
package com.ironsource.mediationsdk;

import android.content.Context;
import com.unity3d.mediation.LevelPlayAdSize;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    public static final ISBannerSize LARGE = new ISBannerSize(320, 90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize(300, 250);

    private final int width, height;

    public ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public LevelPlayAdSize toLevelPlayAdSize(Context context) {
        return new LevelPlayAdSize(width, height);
    }
}
