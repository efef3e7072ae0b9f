// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

/** Where a native ad's main image or video shows. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
