package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import ru.pellatec.R;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.motorcarroute.RouteSearchActivity;
import ru.pellatec.motorcarroute.RouteSearchHistory;
import ru.pellatec.motorcarroute.RouteSearchHistoryItem;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.route.Route;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.view.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicRouteJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<Runnable> searches = new ArrayList<>();

    @Before
    public void holdSearches() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable search) {
                searches.add(search);
            }
        });
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    private void runSearches() {
        while (!searches.isEmpty()) searches.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    private static void click(View root, String text) {
        for (View v : root.getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
    }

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
        MapView.getRouteManager().getRouteConditions().setStartAndFinish(
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3068100, 7116100), "Lenin Street, 1", 0, true, false, null),
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3069200, 7117000), "Mira Avenue, 33", 0, true, false, null));
        RouteSearchActivity form = Robolectric.buildActivity(RouteSearchActivity.class).setup().get();
        View content = form.findViewById(android.R.id.content);
        click(content, "Public transport");
        click(content, "Find the route");
        Intent toMap = shadowOf(form).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        runSearches();
        return map;
    }

    @Test
    public void listsAnswersInTimeOrderAndSearchesAgainOnTheSelector() {
        MapActivity map = searchPublicRoute();
        List<Route> routes = MapView.getRouteManager().getFoundRoutes();
        assertEquals(5, routes.size());
        for (int i = 1; i < routes.size(); i++)
            assertTrue(((RoutingAnswer) routes.get(i - 1)).getTimeInSec() <= ((RoutingAnswer) routes.get(i)).getTimeInSec());

        View root = map.getWindow().getDecorView();
        List<View> froms = all(root, R.id.first_station_name);
        assertEquals(5, froms.size());
        assertEquals("From: Lenin Street", ((TextView) froms.get(0)).getText().toString());
        View first = (View) froms.get(0).getParent();
        assertEquals("14 min", ((TextView) first.findViewById(R.id.route_duration)).getText().toString());
        List<View> numbers = all(first, R.id.route_number_list);
        List<View> icons = all(first, R.id.transport_image);
        assertEquals("5", ((TextView) numbers.get(0)).getText().toString());
        assertEquals(R.drawable.bus, shadowOf(((ImageView) icons.get(0)).getDrawable()).getCreatedFromResId());
        assertEquals("3", ((TextView) numbers.get(1)).getText().toString());
        assertEquals(R.drawable.tram, shadowOf(((ImageView) icons.get(1)).getDrawable()).getCreatedFromResId());

        ((View) froms.get(1).getParent()).performClick();
        assertEquals(1, MapView.getRouteManager().getActiveRouteIndex());

        map.findViewById(R.id.auto_radio_button).performClick();
        runSearches();
        assertTrue(MapView.getRouteManager().getActiveRoute() instanceof MotorcarRoute);
        map.findViewById(R.id.public_transport_radio_button).performClick();
        runSearches();
        assertEquals(routes.get(0).getClass(), MapView.getRouteManager().getActiveRoute().getClass());
    }
}
