// Stand-in for the ironSource LevelPlay mediation SDK (an ad service that can't be had): a banner's size in dp.
package com.unity3d.mediation;

public class LevelPlayAdSize {
    private final int width, height;

    public LevelPlayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
