/*
 * Searches a car route through the form and the map screen and holds helpers that the other route
 * tests share: endpoints, a search runner that catches AsyncTask work, view lookups by text, and
 * pixel checks on rendered frames. The test searches from a one-way street, checks the route's
 * nodes, card texts and tips, retries rendering until the frame shows the route, then searches
 * from a point with no road and expects the no-route dialog. The route manager is static, so
 * conditions set before building the form are what the form and map screen read.
 */
package ru.pellatec.motorcarroute;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.BuildingCardTest;
import ru.pellatec.mapactivity.LaunchMenuTest;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapView;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.WorldTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class CarRouteTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static EndPoint address(String name, double x, double y) {
        // An end picked on the map at the given world point with the given name; the other
        // arguments are always the same.
        return new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(x, y), name, 0, true, false, null);
    }

    /**
     * The map screen for the intent, laid out, once its route search has ended.
     */
    static ActivityController<MapActivity> search(ActivityController<MapActivity> map, Intent intent) throws Exception {
        // Tasks are caught before the map screen starts, so the search it begins waits until this
        // loop runs it.
        List<Runnable> searches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        // A null controller builds and lays out a new map screen and attaches frame capture; an
        // existing one gets the intent as a new intent.
        if (map == null) {
            map = Robolectric.buildActivity(MapActivity.class, intent).setup();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            MapFrames.attach((MapView) map.get().findViewById(R.id.map_view));
        } else map.newIntent(intent);
        for (Runnable search : searches) search.run();
        // The 100 ms of looper time deliver what the search posted back.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return map;
    }

    static void click(View root, String text) {
        for (View button : root.getTouchables())
            if (button instanceof TextView && ((TextView) button).getText().toString().equals(text)) button.performClick();
    }

    /**
     * The first view whose text contains the given text; FIND_VIEWS_WITH_TEXT matches
     * case-insensitively, and no match throws on get(0).
     */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static List<String> texts(View view, List<String> into) {
        // Only TextViews that are shown count, and a parent's text comes before its children's.
        if (view instanceof TextView && view.isShown()) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /**
     * Whether the frame shows the colour channel (16 red, 8 green, 0 blue) well ahead of the other
     * two at the point or above it within a route pin's height (organization pins may cover the rest).
     */
    static boolean shows(Bitmap frame, Location at, int channel) {
        float[] p = WorldTransformation.matrix().map((float) (at.x() - WorldOffset.x()), (float) (at.y() - WorldOffset.y()));
        // The height in pixels scales with the frame's density; at 240 dpi it is 23 * 240 / 160 =
        // 34, so dy runs from 0 to 33. Rows above the frame's top are skipped.
        for (int dy = 0; dy < 23 * frame.getDensity() / 160; dy++) {
            if (p[0] < 0 || p[0] >= frame.getWidth() || p[1] - dy < 0 || p[1] - dy >= frame.getHeight()) continue;
            int pixel = frame.getPixel((int) p[0], (int) p[1] - dy);
            // The other two channels sit at (channel + 8) % 24 and (channel + 16) % 24. Example:
            // channel 0 compares blue with green (8) and red (16); 0xff2040c0 gives 192 against 64
            // and 32, both more than 60 below, so it counts.
            int value = pixel >> channel & 255;
            if (value > (pixel >> (channel + 8) % 24 & 255) + 60 && value > (pixel >> (channel + 16) % 24 & 255) + 60)
                return true;
        }
        return false;
    }

    /** Most segments blue, the A pin green, the B pin red. */
    static boolean drawn(Bitmap frame, List<Location> nodes) {
        int blue = 0;
        // Segment midpoints from node 1 to node size-2 are checked, skipping the first and last
        // segment, which the pins cover.
        for (int i = 1; i < nodes.size() - 2; i++)
            if (shows(frame, new Location((nodes.get(i).x() + nodes.get(i + 1).x()) / 2, (nodes.get(i).y() + nodes.get(i + 1).y()) / 2), 0)) blue++;
        // More than half the checked segments must be blue: with 16 nodes, 13 segments are checked
        // and at least 7 must pass; the start must show green and the finish red.
        return blue > (nodes.size() - 3) / 2 && shows(frame, nodes.get(0), 8) && shows(frame, nodes.get(nodes.size() - 1), 16);
    }

    @Test
    public void findsDrawsAndListsTheShortestRouteOrTellsThereIsNone() throws Exception {
        // the builder's JDBC driver, for this configuration's sandbox
        Class.forName("org.sqlite.JDBC");
        ConfigurationTest.loadSampleTown(temp.newFolder());
        RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
        // The conditions are set before the form is built, so the form opens with them.
        conditions.setStartAndFinish(address("Sadovaya Street, 15", 3068170, 7116560), address("Lenin Street, 1", 3068100, 7116100));
        ActivityController<RouteSearchActivity> form = Robolectric.buildActivity(RouteSearchActivity.class).setup();
        assertTrue(texts(form.get().getWindow().getDecorView(), new ArrayList<String>()).contains("From: Sadovaya Street, 15"));
        click(form.get().getWindow().getDecorView(), "Find the route");
        Intent toMap = shadowOf(form.get()).getNextStartedActivity();
        // The form passes the search to the map screen as an intent with this action.
        assertEquals(Actions.RUN_FIND_ROUTE_ASYNC_TASK, toMap.getAction());

        ActivityController<MapActivity> map = search(null, toMap);
        MotorcarRoute route = (MotorcarRoute) MapView.getRouteManager().getActiveRoute();
        List<Location> nodes = route.getNodes();
        // Sadovaya Street is one-way: round by the lane, Mira Avenue and the roundabout
        assertEquals(16, nodes.size());
        assertEquals(new Location(3068870, 7116600), nodes.get(4));
        assertEquals(new Location(3068390, 7116100), nodes.get(10));
        // the card's header shows the length; a drag on it lifts the card to the buttons and the tips
        List<String> card = texts(map.get().findViewById(R.id.info_card_fragment), new ArrayList<String>());
        assertEquals("Route: 1.1 km", card.get(0));
        BuildingCardTest.liftCard(map.get());
        LaunchMenuTest.screenshot(map.get(), "car-route-card");
        BuildingCardTest.onScreen(map.get(), find(map.get().findViewById(R.id.info_card_fragment), "Turn right, 472 m"));
        BuildingCardTest.tap(map.get(), find(map.get().findViewById(R.id.info_card_fragment), "Overview"));
        assertEquals(MapActivity.INTENT_ROUTE_OVERVIEW, shadowOf(map.get()).getNextStartedActivity().getAction());
        assertTrue(card.toString(), card.containsAll(java.util.Arrays.asList("Turn right, 18 m",
                "Turn right, 472 m", "Turn left, 604 m", "Turn right, 628 m", "Roundabout: exit 1, 909 m",
                "Turn right, 1.1 km", "Finish, 1.1 km")));

        // the renderer, shared with earlier tests, may be behind
        Bitmap frame = MapFrames.next("car-route");
        // Up to five forced full renders, each followed by a new frame.
        for (int i = 0; i < 5 && !drawn(frame, nodes); i++) {
            RenderControl.fullRender();
            frame = MapFrames.next("car-route");
        }
        assertTrue(drawn(frame, nodes));

        conditions.setStartAndFinish(address("the far bank", 3068400, 7115870), address("Lenin Street, 1", 3068100, 7116100));
        // The same intent is sent again with the controller from before, so it arrives as a new
        // intent and searches the changed conditions.
        search(map, toMap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No route found", shadowOf(dialog).getTitle().toString());
    }
}
