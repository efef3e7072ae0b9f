// Stand-in for the Maticoo ad SDK (an ad service that can't be had): shows a downloaded image in its view, or the
// fallback image when there is none.
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import com.vallania.sdk.flow.model.EventCallback;
import java.io.File;

public class ImageLoadCallback implements EventCallback {
    private final Activity activity;
    private final ImageView image;
    private final int fallback;

    public ImageLoadCallback(Activity activity, ImageView image, int fallback) {
        this.activity = activity;
        this.image = image;
        this.fallback = fallback;
    }

    @Override
    public void onResult(String action, Object data) {
        Bitmap bitmap = data instanceof File ? BitmapFactory.decodeFile(((File) data).getPath()) : null;
        activity.runOnUiThread(() -> {
            if (bitmap != null) image.setImageBitmap(bitmap);
            else image.setImageResource(fallback);
        });
    }
}
