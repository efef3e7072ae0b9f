/*
 * Implements IWebSurface either around an Android Surface or around an ARGB_8888 bitmap with a
 * canvas that draws into it. Resize reallocates the bitmap only while no surface is set.
 * UnlockAndPostCanvas and Update do nothing, and Destroy drops all three references.
 */
package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

public class VulkanWebSurface implements IWebSurface {

    private Canvas bitmapCanvas;
    private Bitmap bitmap;
    private Surface surface;

    @Override
    public Bitmap GetBitmap()
    {
        return bitmap;
    }

    @Override
    public Canvas GetCanvas() { return bitmapCanvas;}

    @Override
    public void Resize(int width, int height)
    {
        // With a surface present, the resize is ignored and any existing bitmap keeps its old
        // size.
        if(surface == null)
        {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    public VulkanWebSurface(Surface surface){
        this.surface = surface;
        this.bitmap = null;
        this.bitmapCanvas = null;
    }

    public VulkanWebSurface(int width, int height){
        this.surface = null;
        // A zero or negative size leaves bitmap and canvas null, so GetBitmap and GetCanvas return
        // null until Resize is called.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    public void UnlockAndPostCanvas(Canvas canvas)
    {

    }

    @Override
    public void Update()
    {

    }

    @Override
    public void UpdateSurface(Surface surface)
    {
        this.surface = surface;
    }

    @Override
    public Surface GetSurface() {
        return surface;
    }

    @Override
    public void Destroy()
    {
        surface = null;
        bitmapCanvas = null;
        bitmap = null;
    }
}
