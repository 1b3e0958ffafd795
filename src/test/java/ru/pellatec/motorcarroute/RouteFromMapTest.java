/*
 * Builds a car route from two long presses on the map. longPressAndChoose maps a world point to
 * the screen, presses it for a second of looper time, picks an item of the dialog that appears and
 * returns the activity started by that choice. The first press, choice 0, opens the search form
 * for one end; the map screen then receives the pick-location intent, and the second press, choice
 * 1, starts the search, which CarRouteTest.search runs before the nodes are checked.
 */
package ru.pellatec.motorcarroute;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapView;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.impl.render.WorldTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class RouteFromMapTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Presses the map at the point until the long press, then picks the choice of the dialog.
     */
    static Intent longPressAndChoose(MapActivity map, double x, double y, int choice) throws Exception {
        // A frame is taken before the point is mapped to the screen.
        MapFrames.next(null);
        float[] at = WorldTransformation.matrix().map((float) (x - WorldOffset.x()), (float) (y - WorldOffset.y()));
        long now = SystemClock.uptimeMillis();
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        // Down and up at the same point with one second of looper time between, long enough for a
        // long press; the up event keeps the down time.
        mapView.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mapView.onTouch(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The dialog item is chosen by index; resetting afterwards keeps the next call from
        // getting this dialog again.
        shadowOf(dialog).clickOnItem(choice);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        return shadowOf(map).getNextStartedActivity();
    }

    @Test
    public void oneLongPressGivesAnEndAndTheSecondTheRoute() throws Exception {
        Class.forName("org.sqlite.JDBC");
        ConfigurationTest.loadSampleTown(temp.newFolder());
        // Earlier tests can leave ends in the shared conditions, so they are cleared before the
        // first press.
        MapView.getRouteManager().getRouteConditions().reset();
        ActivityController<MapActivity> map = CarRouteTest.search(null,
                new Intent().setAction(MapActivity.INTENT_SHOW_LAST_POSITION));

        Intent form = longPressAndChoose(map.get(), 3068200, 7116500, 0);
        assertEquals(RouteSearchActivity.class.getName(), form.getComponent().getClassName());

        map = CarRouteTest.search(map, new Intent().setAction(MapActivity.INTENT_PICK_LOCATION));
        Intent search = longPressAndChoose(map.get(), 3068100, 7116100, 1);
        assertEquals(Actions.RUN_FIND_ROUTE_ASYNC_TASK, search.getAction());
        CarRouteTest.search(map, search);
        List<Location> nodes = ((MotorcarRoute) MapView.getRouteManager().getActiveRoute()).getNodes();
        // Each end lies within 5 units in y of its pressed point, and the route passes the same
        // node as the car route from Sadovaya Street in CarRouteTest.
        assertEquals(7116500, nodes.get(0).y(), 5);
        assertEquals(7116100, nodes.get(nodes.size() - 1).y(), 5);
        assertTrue(nodes.contains(new Location(3068870, 7116600)));
    }
}
