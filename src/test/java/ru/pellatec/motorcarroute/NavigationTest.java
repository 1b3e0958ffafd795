/*
 * Runs a car route in navigator mode and feeds GPS fixes to check following, the next-turn tip and
 * a search that starts again off the route. fix gives the main looper two seconds before each fix
 * and idles again after it, so due timers fire first and the fix reaches the views before the
 * assertions. The later fixes must come in this order: on the route, far off it, then on a bank
 * with no road, since the last one checks that a failed search keeps the route the second one
 * found.
 */
package ru.pellatec.motorcarroute;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.AppHost;
import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;
import ru.pellatec.view.following.UserLocationFollower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class NavigationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static void fix(double x, double y) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHost.gpsFix(x, y);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void followsTheRouteTellsTheNextTipAndSearchesAgainOffIt() throws Exception {
        Class.forName("org.sqlite.JDBC");
        // Location permission is granted before any activity asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfigurationTest.loadSampleTown(temp.newFolder());
        MapView.getRouteManager().getRouteConditions().setStartAndFinish(
                CarRouteTest.address("Sadovaya Street, 15", 3068170, 7116560),
                CarRouteTest.address("Lenin Street, 1", 3068100, 7116100));
        ActivityController<MapActivity> map = CarRouteTest.search(null,
                new Intent().setAction(Actions.RUN_FIND_ROUTE_ASYNC_TASK));
        // the user stands at the start
        fix(3068170, 7116560);
        // The Navigator button starts an intent, which is delivered back to the same map screen.
        CarRouteTest.click(map.get().findViewById(R.id.info_card_fragment), "Navigator");
        map.newIntent(shadowOf(map.get()).getNextStartedActivity());

        // on the lane, 370 map units (218 m) before the right turn onto Mira Avenue
        fix(3068500, 7116600);
        UserLocationFollower follower = MapView.getUserLocationFollower();
        assertEquals(UserLocationFollower.Mode.FOLLOWING_AND_SCALING, follower.getMode());
        assertTrue(follower.isUserOnRoute());
        TextView tip = (TextView) map.get().findViewById(R.id.route_tip_panel).findViewWithTag("tip");
        // The tip is the arrow and a distance from 210 to 219 m, leaving room around the 218 m
        // worked out above.
        assertTrue(tip.getText().toString(), tip.getText().toString().matches("\u2192  21[0-9] m"));

        // far off the route, at Mira Avenue, 21: the route is searched again from there
        fix(3069050, 7116800);
        MotorcarRoute again = (MotorcarRoute) MapView.getRouteManager().getActiveRoute();
        // The new route begins at the fix, within one map unit, and leaves out the lane node the
        // first route used.
        assertEquals(3069050, again.getNodes().get(0).x(), 1);
        assertFalse(again.getNodes().contains(new Location(3068140, 7116600)));

        // on the river's far bank no road leads on: the route stays, and the tip asks
        fix(3068400, 7115870);
        // The route object is the same one as before, and the tip shows a question mark.
        assertEquals(again, MapView.getRouteManager().getActiveRoute());
        assertEquals("?", tip.getText().toString());
    }
}
