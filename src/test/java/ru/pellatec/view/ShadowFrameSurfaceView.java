package ru.pellatec.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.pellatec.view.impl.render.RenderControl;

/**
 * Robolectric's surface draws nowhere: this one gives the map's rendering thread a canvas over a
 * bitmap and keeps the frames it posts.
 */
@Implements(SurfaceView.class)
public class ShadowFrameSurfaceView extends ShadowSurfaceView {

    private static final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Gives the map view a surface of the given size, renders it whole and returns the last frame
     * once no new one came for a while.
     */
    public static Bitmap render(MapView mapView, int width, int height) throws InterruptedException {
        if (holder.bitmap == null || holder.bitmap.getWidth() != width || holder.bitmap.getHeight() != height) {
            holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mapView.surfaceCreated(holder);
            mapView.surfaceChanged(holder, 0, width, height);
        }
        long before = holder.frames;
        RenderControl.fullRender();
        for (int i = 0; i < 200 && (holder.frames == before || System.currentTimeMillis() - holder.lastFrame < 300); i++) {
            Thread.sleep(25);
        }
        return holder.frame;
    }

    private static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        volatile Bitmap bitmap;
        volatile Bitmap frame;
        volatile long frames;
        volatile long lastFrame;

        @Override
        public Canvas lockCanvas() {
            bitmap.eraseColor(0);
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
            lastFrame = System.currentTimeMillis();
        }
    }
}
