package ru.pellatec.motorcarroute;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapView;
import ru.pellatec.view.ShadowFrameSurfaceView;
import ru.pellatec.view.impl.render.WorldTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFrameSurfaceView.class)
public class CarRouteJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static EndPoint address(String name, double x, double y) {
        return new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(x, y), name, 0, true, false, null);
    }

    /**
     * The map screen for the intent, laid out, once its route search has ended.
     */
    static ActivityController<MapActivity> search(ActivityController<MapActivity> map, Intent intent) throws Exception {
        List<Runnable> searches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        map = map == null ? Robolectric.buildActivity(MapActivity.class, intent).setup() : map.newIntent(intent);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowFrameSurfaceView.render((MapView) map.get().findViewById(R.id.map_view), 480, 800);
        for (Runnable search : searches) search.run();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return map;
    }

    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    static int pixelAt(Bitmap frame, Location location, float dy) {
        float[] p = WorldTransformation.matrix().map((float) (location.x() - WorldOffset.x()), (float) (location.y() - WorldOffset.y()));
        return frame.getPixel((int) p[0], (int) (p[1] + dy));
    }

    @Test
    public void findsDrawsAndListsTheShortestRouteOrTellsThereIsNone() throws Exception {
        // this configuration has a sandbox of its own, where the builder's JDBC driver is not yet registered
        Class.forName("org.sqlite.JDBC");
        ConfigurationTest.loadSampleTown(temp.newFolder());
        RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
        conditions.setStartAndFinish(address("Sadovaya Street, 15", 3068170, 7116560), address("Lenin Street, 1", 3068100, 7116100));
        ActivityController<RouteSearchActivity> form = Robolectric.buildActivity(RouteSearchActivity.class).setup();
        List<String> formTexts = texts(form.get().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(formTexts.toString(), formTexts.contains("From: Sadovaya Street, 15"));
        for (View button : form.get().getWindow().getDecorView().getTouchables())
            if (button instanceof TextView && ((TextView) button).getText().toString().equals("Find the route")) button.performClick();
        Intent toMap = shadowOf(form.get()).getNextStartedActivity();
        assertEquals(Actions.RUN_FIND_ROUTE_ASYNC_TASK, toMap.getAction());

        ActivityController<MapActivity> map = search(null, toMap);
        MotorcarRoute route = (MotorcarRoute) MapView.getRouteManager().getActiveRoute();
        List<Location> nodes = route.getNodes();
        // Sadovaya Street is one-way to the north: the route goes round by the lane, Mira Avenue
        // and the roundabout
        assertEquals(12, nodes.size());
        assertEquals(new Location(3068200, 7116620), nodes.get(2));
        assertEquals(new Location(3068860, 7116620), nodes.get(3));
        assertEquals(new Location(3068420, 7116080), nodes.get(8));
        assertEquals(new Location(3068100, 7116080), nodes.get(10));
        List<String> card = texts(map.get().findViewById(R.id.info_card_fragment), new ArrayList<String>());
        assertTrue(card.toString(), card.containsAll(java.util.Arrays.asList("Start, 0 m", "Turn left, 18 m",
                "Turn right, 53 m", "Turn right, 443 m", "Roundabout: exit 1, 870 m", "Turn right, 1.1 km", "Finish, 1.1 km")));

        Bitmap frame = ShadowFrameSurfaceView.render((MapView) map.get().findViewById(R.id.map_view), 480, 800);
        int line = pixelAt(frame, new Location(3068530, 7116620), 0);
        int a = pixelAt(frame, nodes.get(0), -12);
        int b = pixelAt(frame, nodes.get(11), -12);
        assertTrue(Integer.toHexString(line), Color.blue(line) > Color.red(line) + 100);
        assertTrue(Integer.toHexString(a), Color.green(a) > Color.red(a) + 40 && Color.green(a) > Color.blue(a) + 40);
        assertTrue(Integer.toHexString(b), Color.red(b) > Color.green(b) + 100 && Color.red(b) > Color.blue(b) + 100);

        conditions.setStartAndFinish(address("the island", 3069400, 7116160), address("Lenin Street, 1", 3068100, 7116100));
        search(map, toMap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No route found", shadowOf(dialog).getTitle().toString());
    }
}
