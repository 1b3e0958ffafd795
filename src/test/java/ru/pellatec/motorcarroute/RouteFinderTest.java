package ru.pellatec.motorcarroute;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.route.Route;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RouteFinderTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    static List<Route> find(EndPoint start, EndPoint finish) {
        List<Route> routes = new ArrayList<>();
        new RouteFinder().findRoute(new RouteConditions(start, finish), routes);
        return routes;
    }

    /** The route from the first point to the second one, to Lenin Street, 1 without it. */
    static MotorcarRoute find(double... xy) {
        return (MotorcarRoute) find(CarRouteTest.address(null, xy[0], xy[1]),
                CarRouteTest.address(null, xy.length > 2 ? xy[2] : 3068100, xy.length > 2 ? xy[3] : 7116100)).get(0);
    }

    @Test
    public void endsOnOneEdgeOnTheRingOffTheGraphOrUnknown() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());

        // the same start and finish: a route of no length between the two pins
        MotorcarRoute same = find(3068100, 7116100);
        assertEquals(0, same.getDistanceBetweenNodesInKilometers(1, same.getNodes().size() - 2), 1e-9);

        // both ends on one-way Sadovaya Street, the finish behind the start: round the block
        assertTrue(find(3068137.5, 7116525, 3068132.5, 7116455).getNodes().contains(new Location(3068870, 7116600)));
        assertEquals(4, find(3068132.5, 7116455, 3068137.5, 7116525).getNodes().size());

        // an end off the graph starts from its nearest road point, the end of Rechnaya Street
        assertEquals(new Location(3068660, 7116030), find(3068900, 7115900).getNodes().get(1));

        // a roundabout the route starts on is no roundabout for its tips
        for (RouteEdge edge : find(3068420, 7116136).getEdges()) assertNotEquals(13, edge.type);

        // an end not set: no route
        assertTrue(find(new RouteConditions().getStart(), CarRouteTest.address(null, 3068100, 7116100)).isEmpty());
    }
}
