package ru.pellatec.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A surface whose frames land in a bitmap, so a test can read the pixels the map posts.
 */
@Implements(SurfaceView.class)
public class FrameSurfaceView extends ShadowSurfaceView {

    public static final int WIDTH = 480, HEIGHT = 800;
    private static Bitmap frame;
    private static volatile int posted;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(frame);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Creates the surface of the map view, at WIDTH x HEIGHT. */
    public static void create(MapView view) {
        frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
    }

    /** The frame once the map has posted none for a while. */
    public static Bitmap settledFrame() throws InterruptedException {
        int seen;
        do {
            seen = posted;
            Thread.sleep(700);
        } while (seen != posted || seen == 0);
        return frame;
    }
}
