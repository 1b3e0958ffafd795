package ru.pellatec.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.view.viewport.ViewPort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class TouchTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MapView map;
    private long time;

    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        map.onTouch(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragPinchDoubleTapAndFlingMoveTheView() throws Exception {
        MapActivity activity = MapDrawnTest.openMap(temp, new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        map = (MapView) activity.findViewById(R.id.map_view);
        ViewPort view = MapView.getViewPort();
        view.setHeight(960);
        view.moveTo(700, 300);
        MapFrames.next(null);
        time = SystemClock.uptimeMillis();

        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 250, 400);
        touch(MotionEvent.ACTION_MOVE, 200, 380);
        touch(MotionEvent.ACTION_UP, 200, 380);
        time += 1000;
        assertEquals(800, view.getX());
        assertEquals(280, view.getY());
        Bitmap frame = MapFrames.next("j7-dragged");
        assertTrue(MapDrawnTest.near(frame, 700, 235, 0x6E6E6E));

        touch(MotionEvent.ACTION_DOWN, 120, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 400, 420, 400);
        touch(MotionEvent.ACTION_MOVE, 70, 400, 470, 400);
        touch(MotionEvent.ACTION_MOVE, 20, 400, 520, 400);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 400, 520, 400);
        touch(MotionEvent.ACTION_UP, 20, 400);
        time += 1000;
        assertEquals(960 * 0.8f / 1.01f, view.getHeight(), 2);

        float height = view.getHeight();
        touch(MotionEvent.ACTION_DOWN, 270, 480);
        touch(MotionEvent.ACTION_UP, 270, 480);
        time += 60;
        touch(MotionEvent.ACTION_DOWN, 270, 480);
        touch(MotionEvent.ACTION_UP, 270, 480);
        time += 1000;
        assertEquals(height * 0.75f, view.getHeight(), 1);

        int x = view.getX();
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 300, 400);
        touch(MotionEvent.ACTION_UP, 200, 400);
        int dragged = view.getX() - x;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view.getX() - x > dragged);
    }
}
