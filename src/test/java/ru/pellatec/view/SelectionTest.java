package ru.pellatec.view;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.R;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.impl.selection.SelectionDetectorListener;
import ru.pellatec.view.impl.selection.SelectionState;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class SelectionTest {
    private static final int HIGHLIGHT = 0xFFFF00;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<SelectionState> heard = new ArrayList<>();

    /**
     * A tap through MapView.onTouch at the map point (relative to the town's offset).
     */
    static void tap(MapActivity activity, float x, float y) {
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        float px = (x - view.left()) * MapFrames.WIDTH / (view.right() - view.left());
        float py = (view.bottom() - y) * MapFrames.HEIGHT / (view.bottom() - view.top());
        MapView map = (MapView) activity.findViewById(R.id.map_view);
        long now = SystemClock.uptimeMillis();
        map.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        map.onTouch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapsSelectBuildingsAndPinsAndBackUndoesThem() throws Exception {
        MapActivity activity = MapDrawnTest.openMap(temp, new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        MapView.getSelectionDetectingNotificator().addListener(new SelectionDetectorListener() {
            @Override
            public Priority getSelectionDetectingPriority() {
                return Priority.HIGHT;
            }

            @Override
            public boolean onSelectionDetected(SelectionState state, Context context) {
                heard.add(state);
                return false;
            }
        });
        MapView.getViewPort().setHeight(200);
        MapView.getViewPort().moveTo(900, 600);
        Bitmap frame = MapFrames.next("j8-before");
        assertFalse(MapDrawnTest.near(frame, 906, 592, HIGHLIGHT));
        MapObjectInfoCard card = (MapObjectInfoCard) activity.getSupportFragmentManager()
                .findFragmentById(R.id.info_card_fragment);

        tap(activity, 892, 592);
        SelectionState building = heard.get(0);
        assertEquals(110, building.getSelectedGeoobject().getId());
        assertEquals(110, building.getFirstSelectedGeometry().getId());
        assertEquals(892, MapView.getMarker().getX(), 1);
        assertEquals(592, MapView.getMarker().getY(), 1);
        assertSame(building, card.getSelection());
        frame = MapFrames.next("j8-selected");
        assertTrue(MapDrawnTest.near(frame, 906, 592, HIGHLIGHT));

        tap(activity, 960, 540);
        assertNull(heard.get(1).getSelectedGeoobject());

        tap(activity, 900, 602);
        assertTrue(MapView.getMarker().isPinSelected());
        assertEquals(900, MapView.getMarker().getX(), 1);
        assertSame(heard.get(2), card.getSelection());

        activity.onBackPressed();
        assertEquals(110, card.getSelection().getSelectedGeoobject().getId());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
