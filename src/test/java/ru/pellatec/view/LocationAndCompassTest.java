package ru.pellatec.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.impl.render.ViewTransformation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class LocationAndCompassTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void fix(float x, float y) {
        double[] latLon = EPSGConverter.epsg3395To4326(x + WorldOffset.x(), y + WorldOffset.y());
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latLon[0]);
        location.setLongitude(latLon[1]);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void azimuth(ShadowSensorManager sensors, Sensor gravity, Sensor magnetic, float east, float north) {
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.8f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {east, north, -40}).build());
        }
    }

    private static int pixel(Bitmap frame, float x, float y) {
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        return frame.getPixel(Math.round((x - view.left()) * frame.getWidth() / (view.right() - view.left())),
                Math.round((view.bottom() - y) * frame.getHeight() / (view.bottom() - view.top())));
    }

    @Test
    public void followsFixesUntilADragAndTurnsWithTheCompassWhileOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity activity = MapDrawnTest.openMap(temp, new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        // the first open follows the user for five seconds
        Thread.sleep(5500);
        shadowOf(getMainLooper()).idle();
        Bitmap before = MapFrames.next(null);

        fix(1000, 300);
        Bitmap after = MapFrames.next("j7-location");
        assertNotEquals(pixel(before, 1000, 300), pixel(after, 1000, 300));
        assertNotEquals(1000, MapView.getViewPort().getX());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.my_location));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1000, MapView.getViewPort().getX(), 2);
        assertEquals(300, MapView.getViewPort().getY(), 2);
        fix(1050, 350);
        assertEquals(1050, MapView.getViewPort().getX(), 2);
        assertEquals(350, MapView.getViewPort().getY(), 2);

        MapView map = (MapView) activity.findViewById(R.id.map_view);
        long now = SystemClock.uptimeMillis();
        map.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 400, 0));
        map.onTouch(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 300, 400, 0));
        map.onTouch(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 300, 400, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        int x = MapView.getViewPort().getX();
        fix(1100, 400);
        assertEquals(x, MapView.getViewPort().getX());

        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(gravity);
        sensors.addSensor(magnetic);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compass));
        azimuth(sensors, gravity, magnetic, 30, 0);
        float turned = ViewTransformation.getAngle();
        assertEquals(90, Math.abs(turned), 5);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_compass));
        azimuth(sensors, gravity, magnetic, 0, 30);
        assertEquals(0, ViewTransformation.getAngle(), 0);
    }
}
