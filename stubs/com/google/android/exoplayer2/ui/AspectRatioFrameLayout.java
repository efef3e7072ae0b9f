// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame that sizes its content by a resize mode. */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;

    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResizeMode(int resizeMode) {
        // The mode is only stored here; ExoPlayer's frame measures its content by it.
        this.resizeMode = resizeMode;
        requestLayout();
    }
}
