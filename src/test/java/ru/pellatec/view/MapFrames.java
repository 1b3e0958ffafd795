package ru.pellatec.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Robolectric's surface gives no canvas; this one keeps the frames the map posts, for the tests.
 */
@Implements(SurfaceView.class)
public class MapFrames extends ShadowSurfaceView {
    public static final int WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static final int HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    private static Bitmap frame;
    private static int count;
    private static int taken;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Bitmap drawing;

        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (MapFrames.class) {
                frame = drawing;
                count++;
            }
        }
    };

    private static synchronized int count() {
        return count;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static void attach(MapView view) {
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, WIDTH, HEIGHT);
    }

    /**
     * The last frame once one came since the last call and no other followed for 400 ms.
     */
    public static Bitmap next(String pngName) throws Exception {
        int start = taken;
        int last = start;
        for (int i = 0, stable = 0; i < 600 && (last == start || stable < 8); i++) {
            Thread.sleep(50);
            int now = count();
            stable = now == last ? stable + 1 : 0;
            last = now;
        }
        synchronized (MapFrames.class) {
            taken = count;
            if (pngName != null) {
                try (FileOutputStream out = new FileOutputStream(new File("target", pngName + ".png"))) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            return frame;
        }
    }
}
