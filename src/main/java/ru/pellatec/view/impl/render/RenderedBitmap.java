package ru.pellatec.view.impl.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A bitmap together with the canvas that draws into it.
 */
public class RenderedBitmap {
    private final Bitmap bitmap;
    private final Canvas canvas;

    public RenderedBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, RenderControl.BITMAP_CONFIG);
        canvas = new Canvas(bitmap);
    }

    public Bitmap bitmap() {
        return bitmap;
    }

    public Canvas canvas() {
        return canvas;
    }

    public int width() {
        return bitmap.getWidth();
    }

    public int height() {
        return bitmap.getHeight();
    }

    /**
     * The bitmap has exactly the size of the screen, so the world view covers it as it is.
     */
    public void toRenderableBounds(RectF worldView) {
    }

    public void recycle() {
        bitmap.recycle();
    }
}
