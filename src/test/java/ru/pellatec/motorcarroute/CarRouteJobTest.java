package ru.pellatec.motorcarroute;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;
import ru.pellatec.view.MapView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarRouteJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void findsDrawsAndListsTheShortestRoute() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
        conditions.setStartAndFinish(
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3068170, 7116560), "Sadovaya Street, 15", 0, true, false, null),
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(3068100, 7116100), "Lenin Street, 1", 0, true, false, null));
        ActivityController<RouteSearchActivity> form = Robolectric.buildActivity(RouteSearchActivity.class).setup();
        ViewsOf views = null;
        Intent toMap = null;
        android.view.View root = form.get().findViewById(android.R.id.content);
        for (android.view.View v : root.getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("Find the route")) v.performClick();
        }
        toMap = shadowOf(form.get()).getNextStartedActivity();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, toMap).setup();
        for (int i = 0; i < 100 && MapView.getRouteManager().getFoundRoutes().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        MotorcarRoute route = (MotorcarRoute) MapView.getRouteManager().getActiveRoute();
        System.out.println(route.getNodes());
        for (Tip t : route.getTips()) System.out.println(RouteTipsAdapter.describe(t));
    }

    static class ViewsOf {}
}
