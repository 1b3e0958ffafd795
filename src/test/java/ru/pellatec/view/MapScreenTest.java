/*
 * Robolectric tests of the map screen on the sample town, with the MapFrames shadow keeping drawn
 * frames so pixels can be checked. open() loads the sample town, starts MapActivity with an intent
 * and attaches the map to the shadow surface. Helpers convert map points to screen pixels from the
 * current viewport, feed touch events on a rising clock, simulate location fixes and compass
 * readings, and look for a colour near a point. The tests cover drawing, gestures, following the
 * location, the compass, selection with back steps, and keeping the last position.
 */
package ru.pellatec.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import ru.pellatec.R;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.ViewPortPositionsHistory;
import ru.pellatec.rtree.BinRTree;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.impl.render.ViewTransformation;
import ru.pellatec.view.impl.selection.SelectionState;
import ru.pellatec.view.viewport.ViewPort;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen on the sample town; the frames checked are written to target/ as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class MapScreenTest {
    /**
     * The selection highlight as RGB, compared without alpha.
     */
    private static final int HIGHLIGHT = 0xFFFF00;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Intent lastPosition = new Intent(MapActivity.INTENT_SHOW_LAST_POSITION);
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private MapView map;
    /**
     * The event clock advances 20 ms per touch and by hand between gestures, so the map sees
     * events at controlled intervals.
     */
    private long time = SystemClock.uptimeMillis();

    private void open(Intent intent) throws Exception {
        // A new temporary folder per test, so no town files carry over from another test.
        ConfigurationTest.loadSampleTown(temp.newFolder());
        // this test's application keeps the last positions, not one a launcher start of another test set
        ViewPortPositionsHistory.setContext(RuntimeEnvironment.getApplication());
        // loading's posts run before the screen opens, as in the app
        shadowOf(getMainLooper()).idle();
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        activity = controller.get();
        // Idled again so that posts made while the activity is set up run before the map is looked
        // up.
        shadowOf(getMainLooper()).idle();
        map = (MapView) activity.findViewById(R.id.map_view);
        // Gives the map its surface at the display size before any frame is awaited.
        MapFrames.attach(map);
    }

    @After
    public void leave() {
        // Only paused, so the activity's pause handling runs after every test.
        controller.pause();
    }

    /** Of a map point, relative to the town's offset. */
    private static float[] screen(float x, float y) {
        // A linear map from the current view to pixels, with y flipped because view.bottom() maps
        // to pixel row 0. For a view from 0 to 1000 across WIDTH pixels, x = 500 lands at WIDTH /
        // 2.
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        return new float[] {(x - view.left()) * MapFrames.WIDTH / (view.right() - view.left()),
                (view.bottom() - y) * MapFrames.HEIGHT / (view.bottom() - view.top())};
    }

    /** Within 3 px and the tolerance a channel: the map is drawn in RGB 565, dithered. */
    public static boolean near(Bitmap frame, float x, float y, int rgb, int tolerance) {
        float[] p = screen(x, y);
        // Scans a 7 by 7 pixel box clamped to the frame and returns true at the first pixel whose
        // three channels are all within the tolerance.
        for (int i = Math.max(0, (int) p[0] - 3); i <= Math.min(frame.getWidth() - 1, (int) p[0] + 3); i++) {
            for (int j = Math.max(0, (int) p[1] - 3); j <= Math.min(frame.getHeight() - 1, (int) p[1] + 3); j++) {
                int c = frame.getPixel(i, j);
                if (Math.abs(Color.red(c) - Color.red(rgb)) <= tolerance && Math.abs(Color.green(c) - Color.green(rgb)) <= tolerance
                        && Math.abs(Color.blue(c) - Color.blue(rgb)) <= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    private void touch(int action, float... xy) {
        // xy holds one x, y pair per pointer; ids come from {0, 1}, so at most two pointers.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        // Sent straight to the map's touch handler with down and event time both set to the clock.
        // There is no meta state, precisions are 1, and device, edge, source and flags are zero.
        map.onTouch(MotionEvent.obtain(time, time, action, coords.length, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        float[] p = screen(x, y);
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        // Half a second of main looper time passes so that delayed work after the tap runs before
        // the test reads the selection.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void drag(float fromX, float toX) {
        // A horizontal drag at pixel row 400, with one move halfway.
        touch(MotionEvent.ACTION_DOWN, fromX, 400);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400);
        touch(MotionEvent.ACTION_UP, toX, 400);
    }

    private static void fix(float x, float y) {
        // Map coordinates are relative to the town's offset, so WorldOffset is added back before
        // converting from EPSG:3395 to latitude and longitude.
        double[] latLon = EPSGConverter.epsg3395To4326(x + WorldOffset.x(), y + WorldOffset.y());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLon[0]);
        location.setLongitude(latLon[1]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Two seconds of looper time for the fix to reach the map.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void azimuth(ShadowSensorManager sensors, float east, float north) {
        // Four rounds in which each added sensor gets one event. The accelerometer reads a device
        // lying flat, and the magnetic field gives the east and north parts with a fixed vertical
        // part, so only east and north set the heading.
        for (int i = 0; i < 4; i++) {
            for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
                float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER
                        ? new float[] {0, 0, 9.8f} : new float[] {east, north, -40};
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
            }
        }
    }

    @Test
    public void mapDrawnWholeInTheStyleColours() throws Exception {
        open(lastPosition);
        Bitmap frame = MapFrames.next("map-town");
        // The town must fit the view twice: once as opened, and once after a full extent from a
        // zoomed-in height of 200.
        for (int i = 0; i < 2; i++) { // as opened, then after "full extent"
            ImmutableRectShell view = MapView.getViewPort().getCurrentView();
            Rect town = BinRTree.getExtent();
            assertTrue(view.left() <= town.left && view.right() >= town.right);
            assertTrue(view.top() <= town.top && view.bottom() >= town.bottom);
            MapView.getViewPort().setHeight(200);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.fullextent));
        }
        // Points are map coordinates; colours are 0xRRGGBB with a tolerance per channel.
        assertTrue("ground", near(frame, 1350, 100, 0xF2EFE9, 12));
        assertTrue("water", near(frame, 350, -72, 0x9CC3E6, 12));
        assertTrue("park", near(frame, 250, 265, 0xB5D99C, 12));
        assertTrue("street", near(frame, 480, 21, 0xFFFFFF, 12));
        assertTrue("railway", near(frame, 700, 235, 0x6E6E6E, 12));
        // points are drawn as thin rings, their colour blended with the ground
        assertTrue("point", near(frame, 1300, 150, 0xC0392B, 100));
        assertTrue("pin", near(frame, 800, 470, 0x1E6FD9, 12));
    }

    @Test
    public void touchDragPinchDoubleTapAndFling() throws Exception {
        open(lastPosition);
        ViewPort view = MapView.getViewPort();
        view.setHeight(960);
        view.moveTo(700, 300);
        // Waits for the frames from the move to settle before the gestures begin.
        MapFrames.next(null);

        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_MOVE, 250, 400);
        touch(MotionEvent.ACTION_MOVE, 200, 380);
        touch(MotionEvent.ACTION_UP, 200, 380);
        time += 1000;
        // At height 960 on the 960-pixel-high hdpi screen the qualifiers give, one pixel is one
        // map unit. The finger moves 100 px left and 20 px up, so the view goes 100 right to 800
        // and 20 down in map y to 280.
        assertEquals(800, view.getX());
        assertEquals(280, view.getY());
        assertTrue(near(MapFrames.next("map-dragged"), 700, 235, 0x6E6E6E, 12));

        touch(MotionEvent.ACTION_DOWN, 120, 400);
        // A second pointer goes down at index 1, 300 px from the first; the moves spread the two
        // to 500 px.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 400, 420, 400);
        touch(MotionEvent.ACTION_MOVE, 70, 400, 470, 400);
        touch(MotionEvent.ACTION_MOVE, 20, 400, 520, 400);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 400, 520, 400);
        touch(MotionEvent.ACTION_UP, 20, 400);
        time += 1000;
        // The expected height is 960 × 0.8 / 1.01, about 760.4, within 2 units.
        assertEquals(960 * 0.8f / 1.01f, view.getHeight(), 2);

        float height = view.getHeight();
        touch(MotionEvent.ACTION_DOWN, 270, 480);
        touch(MotionEvent.ACTION_UP, 270, 480);
        time += 60;
        // A second tap at the same point 60 ms after the first; the assertion expects it to cut
        // the height to three quarters.
        touch(MotionEvent.ACTION_DOWN, 270, 480);
        touch(MotionEvent.ACTION_UP, 270, 480);
        time += 1000;
        assertEquals(height * 0.75f, view.getHeight(), 1);

        int x = view.getX();
        // A 200 px drag in two 20 ms steps. After 3 s of looper time the view must have moved
        // further than the drag alone moved it.
        drag(400, 200);
        int dragged = view.getX() - x;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view.getX() - x > dragged);

        // a pinch the system cancels leaves the next drag to the map
        touch(MotionEvent.ACTION_DOWN, 120, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 400, 420, 400);
        touch(MotionEvent.ACTION_MOVE, 70, 400, 470, 400);
        // The cancel ends the pinch with no pointer-up events.
        touch(MotionEvent.ACTION_CANCEL, 70, 400, 470, 400);
        x = view.getX();
        drag(200, 400);
        // A rightward drag lowers x, showing it was handled as a pan and not as the rest of the
        // pinch.
        assertTrue(view.getX() < x);
    }

    @Test
    public void locationFollowedUntilADragAndCompassOnAndOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(lastPosition);
        // the first open follows the user for five seconds
        Thread.sleep(5500);
        shadowOf(getMainLooper()).idle();
        int userMarker = 0x1565C0;
        // No fix yet, so no user marker is drawn at 1000, 300.
        assertFalse(near(MapFrames.next(null), 1000, 300, userMarker, 12));

        fix(1000, 300);
        assertTrue(near(MapFrames.next("map-location"), 1000, 300, userMarker, 12));
        // The fix draws the marker, but after the first five seconds the view is not recentred on
        // it.
        assertNotEquals(1000, MapView.getViewPort().getX());
        // My location recentres on the fix and keeps following, so the next fix moves the view to
        // 1050.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.my_location));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1000, MapView.getViewPort().getX(), 2);
        assertEquals(300, MapView.getViewPort().getY(), 2);
        fix(1050, 350);
        assertEquals(1050, MapView.getViewPort().getX(), 2);

        // A drag stops the following, so the fix at 1100 leaves x where it was.
        drag(200, 300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        int x = MapView.getViewPort().getX();
        fix(1100, 400);
        assertEquals(x, MapView.getViewPort().getX());

        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The compass needs both sensors in the manager before it is turned on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compass));
        azimuth(sensors, 30, 0);
        // An east-only field turns the map by 90 degrees; the sign is not checked.
        assertEquals(90, Math.abs(ViewTransformation.getAngle()), 5);
        // to the south, one reading past 180 degrees among three short of it
        azimuth(sensors, 1, -30);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0), new float[] {-1, -30, -40}).build());
        // A result near 0 would fail here, so readings on either side of 180 must not cancel out.
        assertEquals(180, Math.abs(ViewTransformation.getAngle()), 5);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compass));
        azimuth(sensors, 0, 30);
        // With the compass off, the angle is exactly 0 whatever the sensors then report.
        assertEquals(0, ViewTransformation.getAngle(), 0);
    }

    @Test
    public void selectionIntoAFreshMapByTapsAndBack() throws Exception {
        open(new Intent(MapActivity.INTENT_SELECT_GEOOBJECT).putExtra("ru.pellatec.impl.CommonActivity.ID", "110"));
        MapObjectInfoCard card = (MapObjectInfoCard) activity.getSupportFragmentManager()
                .findFragmentById(R.id.info_card_fragment);
        SelectionState sent = card.getSelection();
        assertEquals(110, sent.getSelectedGeoobject().getId());
        // The marker is set at the sent object's y of 600.
        assertEquals(600, MapView.getMarker().getY(), 1);
        // Height 200 is set before the frame is awaited, so the checked frame is drawn at that
        // zoom.
        MapView.getViewPort().setHeight(200);
        assertTrue(near(MapFrames.next("map-sent"), 906, 592, HIGHLIGHT, 12));

        // A tap away from the building keeps the same selection object, yet the next frame shows
        // no highlight there.
        tap(960, 540);
        assertSame(sent, card.getSelection());
        assertFalse(near(MapFrames.next(null), 906, 592, HIGHLIGHT, 12));

        // A tap on the building's point selects its geometry 110 and moves the marker to the tap.
        tap(892, 592);
        SelectionState building = card.getSelection();
        assertEquals(110, building.getFirstSelectedGeometry().getId());
        assertEquals(892, MapView.getMarker().getX(), 1);
        assertEquals(592, MapView.getMarker().getY(), 1);
        assertTrue(near(MapFrames.next("map-selected"), 906, 592, HIGHLIGHT, 12));

        // the pin of building 110 stands just above its point
        tap(900, 602);
        assertTrue(MapView.getMarker().isPinSelected());
        assertEquals(900, MapView.getMarker().getX(), 1);
        // Selecting the pin gives a new selection object.
        assertNotSame(building, card.getSelection());

        // The first two backs step through earlier selections, each still on object 110. The third
        // leaves the screen open and the fourth finishes it.
        for (int i = 0; i < 2; i++) {
            activity.onBackPressed();
            assertEquals(110, card.getSelection().getSelectedGeoobject().getId());
        }
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastPositionKeptWhenTheScreenIsLeft() throws Exception {
        open(lastPosition);
        ViewPort view = MapView.getViewPort();
        view.setHeight(300);
        view.moveTo(500, 400);
        // After the destroy, the shared viewport is moved to full extent. The new activity must
        // then restore 500, 400 and height 300 from the kept last position, not from the viewport
        // as it was left.
        controller.pause().stop().destroy();
        view.fullExtent();

        controller = Robolectric.buildActivity(MapActivity.class, lastPosition).setup();
        assertEquals(500, view.getX());
        assertEquals(400, view.getY());
        assertEquals(300, view.getHeight(), 0);
    }
}
