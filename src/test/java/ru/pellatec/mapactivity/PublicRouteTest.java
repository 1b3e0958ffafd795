/*
 * Drives the public-transport route search end to end: a sample town is loaded, the search form is
 * filled and submitted, and the map screen it opens runs the search. AsyncTask work is caught by
 * the executor override in holdSearches and runs only when runSearches is called, so each test
 * decides when answers arrive. The tests then read the card's rows, tap them, check rendered
 * frames pixel by pixel with assertDrawn, and switch transport types or replay the history. The
 * route manager is reached through static MapView and outlives each activity, so leaveNoRoute
 * returns it to car mode with no route after every test.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import ru.pellatec.R;
import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.impl.search.launchmenu.HistoryArrayAdapter;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.motorcarroute.RouteSearchActivity;
import ru.pellatec.motorcarroute.RouteSearchHistory;
import ru.pellatec.motorcarroute.RouteSearchHistoryItem;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.publicroute.answer.RoutingAnswerAbstractPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransportPath;
import ru.pellatec.route.Route;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapScreenTest;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.render.WorldTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class PublicRouteTest {

    /**
     * A fresh folder for the sample town's data in each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Tasks caught by the overridden AsyncTask executor, kept in the order they were started.
     */
    private final List<Runnable> searches = new ArrayList<>();

    @Before
    public void holdSearches() throws Exception {
        // From here on, no AsyncTask runs by itself, so no search can finish during activity
        // setup; the override is set before the town loads and before any activity is built.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable search) {
                searches.add(search);
            }
        });
        ConfigurationTest.loadSampleTown(temp.newFolder());
        // The search history needs a context before any screen reads or writes it.
        SearchHistory.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveNoRoute() {
        // The conditions and found routes sit in the static route manager and would reach the next
        // test; the transport type goes back to car first, then reset clears the routes, then the
        // selection is dropped.
        MapView.getRouteManager().getRouteConditions().setTransportType(RouteConditions.TransportType.MOTORCAR);
        MapView.getRouteManager().reset();
        MapView.unsetSelection();
    }

    /**
     * Takes tasks from the front until none is left, so a task that queues another search while
     * running has that one run too; idling the main looper afterwards delivers the results the
     * tasks posted back.
     */
    private void runSearches() {
        while (!searches.isEmpty()) searches.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks every touchable TextView whose whole text equals the label; several matches are all
     * clicked, and no match does nothing.
     */
    private static void click(View root, String text) {
        for (View v : root.getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
    }

    /**
     * Depth-first, with a view added before its children, so repeated rows sharing one id come
     * back in layout order.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private static List<View> all(View root, int id) {
        List<View> views = new ArrayList<>();
        collect(root, id, views);
        return views;
    }

    /** From building 101 (Lenin Street 1) to building 112 (Mira Avenue 33), by the search form. */
    private MapActivity searchPublicRoute() {
        // Both ends go straight into the shared route conditions, so the form opens already
        // filled.
        MapView.getRouteManager().getRouteConditions().setStartAndFinish(
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3068100, 7116100), "Lenin Street, 1", 0, true, false, null),
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3069200, 7117000), "Mira Avenue, 33", 0, true, false, null));
        RouteSearchActivity form = Robolectric.buildActivity(RouteSearchActivity.class).setup().get();
        View content = form.findViewById(android.R.id.content);
        // The transport choice must come before the search button, or the search would run with
        // the type the conditions already hold.
        click(content, "Public transport");
        click(content, "Find the route");
        // The form does not search itself: it starts the map screen with an intent, which is taken
        // from the shadow and built as a real activity.
        Intent toMap = shadowOf(form).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        // Frame capture is attached before the search runs, so later MapFrames.next calls render
        // the found route.
        MapFrames.attach((MapView) map.findViewById(R.id.map_view));
        // The map screen's setup queued the search; running it now yields the answers.
        runSearches();
        return map;
    }

    @Test
    public void listsAnswersInTimeOrderDrawsTheChosenOneAndSearchesAgainOnTheSelector() throws Exception {
        MapActivity map = searchPublicRoute();
        List<Route> routes = MapView.getRouteManager().getFoundRoutes();
        // The five answers must come in non-decreasing travel time; equal times pass.
        assertEquals(5, routes.size());
        for (int i = 1; i < routes.size(); i++)
            assertTrue(((RoutingAnswer) routes.get(i - 1)).getTimeInSec() <= ((RoutingAnswer) routes.get(i)).getTimeInSec());

        // the card's header tells the answers; a drag on it lifts the card to their rows
        assertEquals("Routes found: 5, this one 14 min", LaunchMenuTest.texts(LaunchMenuTest.card(map)).get(0));
        BuildingCardTest.liftCard(map);
        LaunchMenuTest.screenshot(map, "map-public-card");
        View root = map.getWindow().getDecorView();
        // Each answer row holds one first_station_name view, so five of them mean five rows, and
        // the row is that view's parent.
        List<View> froms = all(root, R.id.first_station_name);
        assertEquals(5, froms.size());
        assertEquals("From: Lenin Street", ((TextView) froms.get(0)).getText().toString());
        View first = (View) froms.get(0).getParent();
        assertEquals("14 min", ((TextView) first.findViewById(R.id.route_duration)).getText().toString());
        // Within a row, numbers and icons pair up by index: index 0 is bus 5 and index 1 is tram
        // 3.
        List<View> numbers = all(first, R.id.route_number_list);
        List<View> icons = all(first, R.id.transport_image);
        assertEquals("5", ((TextView) numbers.get(0)).getText().toString());
        // The icon is compared by the resource it was made from, not by its pixels.
        assertEquals(R.drawable.bus, shadowOf(((ImageView) icons.get(0)).getDrawable()).getCreatedFromResId());
        assertEquals("3", ((TextView) numbers.get(1)).getText().toString());
        assertEquals(R.drawable.tram, shadowOf(((ImageView) icons.get(1)).getDrawable()).getCreatedFromResId());

        // Tapping the second row makes answer 1 the active one, and the next frame must draw that
        // answer's paths.
        BuildingCardTest.tap(map, (View) froms.get(1).getParent());
        assertEquals(1, MapView.getRouteManager().getActiveRouteIndex());
        assertDrawn((RoutingAnswer) routes.get(1), MapFrames.next("map-public-route"));

        // The car radio button queues a new search for the same ends, giving a MotorcarRoute;
        // switching back must search again rather than keep the car route, so the active route
        // then has the class of the first public answer.
        map.findViewById(R.id.auto_radio_button).performClick();
        runSearches();
        assertTrue(MapView.getRouteManager().getActiveRoute() instanceof MotorcarRoute);
        map.findViewById(R.id.public_transport_radio_button).performClick();
        runSearches();
        assertEquals(routes.get(0).getClass(), MapView.getRouteManager().getActiveRoute().getClass());
    }

    private static float[] onScreen(Location node) {
        // Screen position [x, y] of a world location: the world offset is taken off, and the
        // render matrix maps the rest.
        return WorldTransformation.matrix().map((float) node.x() - WorldOffset.x(), (float) node.y() - WorldOffset.y());
    }

    /** Within 12 a channel: the map is drawn in RGB 565. */
    private static boolean close(int colour, int rgb) {
        // Example: 0x0080d0 against 0x0084d2 differs by 0, 4 and 2, so it is close; a red channel
        // that differs by 13 is not.
        return Math.abs(Color.red(colour) - Color.red(rgb)) <= 12 && Math.abs(Color.green(colour) - Color.green(rgb)) <= 12
                && Math.abs(Color.blue(colour) - Color.blue(rgb)) <= 12;
    }

    /**
     * The middle half of each ride shows the ride colour, that of each walk (longer than a pin)
     * the walk colour, and the ride colour lies nowhere else than along the rides.
     */
    private static void assertDrawn(RoutingAnswer answer, Bitmap frame) {
        // First pass: on each segment of each path, points from a quarter to three quarters of its
        // length are sampled in steps of 0.05, and at least one must show the path's colour.
        int ride = 0x0084d2, walk = 0x808080;
        List<float[]> rides = new ArrayList<>();
        for (RoutingAnswerAbstractPath path : answer.getPaths()) {
            List<Location> nodes = path.getNodes();
            for (int i = 1; i < nodes.size(); i++) {
                float[] a = onScreen(nodes.get(i - 1)), b = onScreen(nodes.get(i));
                boolean isRide = path instanceof RoutingAnswerTransportPath;
                if (isRide) rides.add(new float[] {a[0], a[1], b[0], b[1]});
                // A segment shorter than 30 pixels counts as seen without sampling, since a pin
                // can cover all of it.
                boolean seen = Math.hypot(b[0] - a[0], b[1] - a[1]) < 30;
                for (float t = 0.25f; t <= 0.75f; t += 0.05f)
                    seen |= close(frame.getPixel((int) (a[0] + t * (b[0] - a[0])), (int) (a[1] + t * (b[1] - a[1]))), isRide ? ride : walk);
                assertTrue(seen);
            }
        }
        // Second pass: every pixel close to the ride colour must lie within 20 pixels of some ride
        // segment; if no ride segment exists, any such pixel fails. The message gives the stray
        // pixel's x,y.
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++) {
                if (!close(frame.getPixel(x, y), ride)) continue;
                double closest = Double.MAX_VALUE;
                for (float[] s : rides) {
                    // t is where the pixel's foot falls along the segment, clamped to [0, 1] so an
                    // end is the nearest point when the foot falls outside it. Example: for
                    // segment (0,0)-(10,0) and pixel (15,3), t = 150/100 = 1.5, clamped to 1, and
                    // the distance is hypot(5, 3), about 5.8.
                    double t = Math.max(0, Math.min(1, ((x - s[0]) * (s[2] - s[0]) + (y - s[1]) * (s[3] - s[1]))
                            / (Math.pow(s[2] - s[0], 2) + Math.pow(s[3] - s[1], 2))));
                    closest = Math.min(closest, Math.hypot(x - s[0] - t * (s[2] - s[0]), y - s[1] - t * (s[3] - s[1])));
                }
                assertTrue(x + "," + y, closest < 20);
            }
    }

    @Test
    public void showsATransportLineOnTheMap() throws Exception {
        MapActivity map = searchPublicRoute();
        // The first answer's row; its route_number_list index 1 is the tram number, and that
        // view's parent is what gets clicked.
        View first = (View) all(map.getWindow().getDecorView(), R.id.first_station_name).get(0).getParent();
        View tram = (View) all(first, R.id.route_number_list).get(1).getParent();
        // The frame before the click must show none of the line along y = 680, and the frame after
        // it must show the line at each 20-pixel step.
        Bitmap before = MapFrames.next(null);
        tram.performClick();
        Bitmap after = MapFrames.next("map-transport-line");
        // tram 3 from stop 305 (200, 680) to 306 (480, 680), which the active answer does not ride
        for (float x = 220; x < 480; x += 20) {
            assertFalse(MapScreenTest.near(before, x, 680, 0x0084D2, 12));
            assertTrue(MapScreenTest.near(after, x, 680, 0x0084D2, 12));
        }
    }

    @Test
    public void historyKeepsTheSearchPerTownAndReplaysItFromTheLaunchMenu() {
        MapActivity map = searchPublicRoute();
        RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
        // The history item is built from the current ends and added by hand.
        RouteSearchHistory.addHistoryItem(new RouteSearchHistoryItem(conditions.getStart(), conditions.getFinish(), 1, 0, 2002));
        // Car mode and an empty route list mean that public answers found afterwards can come only
        // from replaying the history row.
        conditions.setTransportType(RouteConditions.TransportType.MOTORCAR);
        MapView.getRouteManager().setFoundRoutes(new ArrayList<Route>());

        map.findViewById(R.id.launch_menu).performClick();
        List<View> views = all(map.getWindow().getDecorView(), View.NO_ID);
        // The tab layout has no id, so it is found among the views without one, and its third tab
        // is selected; idling lets the list appear.
        for (View tabs : views) if (tabs instanceof TabLayout) ((TabLayout) tabs).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        List<View> rows = new ArrayList<>();
        // The history list is told apart by its adapter, and each row is built with no view to
        // reuse, so it is a fresh view.
        for (View list : all(map.getWindow().getDecorView(), View.NO_ID)) {
            if (!(list instanceof ListView) || !(((ListView) list).getAdapter() instanceof HistoryArrayAdapter)) continue;
            for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++)
                rows.add(((ListView) list).getAdapter().getView(i, null, (ListView) list));
        }
        assertEquals(1, rows.size());
        assertEquals("Lenin Street, 1 \u2192 Mira Avenue, 33", ((TextView) rows.get(0)).getText().toString());
        // Clicking the row replays the search, which runSearches completes, giving five answers
        // and a public one as active.
        rows.get(0).performClick();
        runSearches();
        assertEquals(5, MapView.getRouteManager().getFoundRoutes().size());
        assertTrue(MapView.getRouteManager().getActiveRoute() instanceof RoutingAnswer);
    }
}
