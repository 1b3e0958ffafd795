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

    static EndPoint at(double x, double y) {
        return new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(x, y), null, 0, true, false, null);
    }

    static List<Route> find(EndPoint start, EndPoint finish) {
        List<Route> routes = new ArrayList<>();
        new RouteFinder().findRoute(new RouteConditions(start, finish), routes);
        return routes;
    }

    @Test
    public void endsOnOneEdgeOnTheRingOffTheGraphOrUnknown() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());

        // the same start and finish: a route of no length between the two pins
        MotorcarRoute same = (MotorcarRoute) find(at(3068100, 7116100), at(3068100, 7116100)).get(0);
        assertTrue(same.getNodes().size() >= 3);
        assertEquals(0, same.getDistanceBetweenNodesInKilometers(1, same.getNodes().size() - 2), 1e-9);

        // both ends on one-way Sadovaya Street, the finish behind the start: round the block
        MotorcarRoute back = (MotorcarRoute) find(at(3068137.5, 7116525), at(3068132.5, 7116455)).get(0);
        assertTrue(back.getNodes().contains(new Location(3068870, 7116600)));
        MotorcarRoute ahead = (MotorcarRoute) find(at(3068132.5, 7116455), at(3068137.5, 7116525)).get(0);
        assertEquals(4, ahead.getNodes().size());

        // an end off the graph starts from its nearest road point, the end of Rechnaya Street
        MotorcarRoute off = (MotorcarRoute) find(at(3068900, 7115900), at(3068100, 7116100)).get(0);
        assertEquals(new Location(3068660, 7116030), off.getNodes().get(1));

        // a roundabout the route starts on is no roundabout for its tips
        MotorcarRoute fromRing = (MotorcarRoute) find(at(3068420, 7116136), at(3068100, 7116100)).get(0);
        for (RouteEdge edge : fromRing.getEdges()) assertNotEquals(13, edge.type);

        // an end not set: no route
        assertTrue(find(new RouteConditions().getStart(), at(3068100, 7116100)).isEmpty());
    }
}
