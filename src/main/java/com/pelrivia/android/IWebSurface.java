package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

/**
 * Where PelriviaWebView draws the page for native code: a bitmap with its canvas, or a Surface that a
 * virtual display renders into.
 */
public interface IWebSurface {
    /**
     * An implementation backs either the bitmap with its canvas or the Surface, as the interface
     * note says.
     */
    Bitmap GetBitmap();

    Canvas GetCanvas();

    void Resize(int width, int height);

    void UnlockAndPostCanvas(Canvas canvas);

    void Update();

    void UpdateSurface(Surface surface);

    Surface GetSurface();

    void Destroy();
}
