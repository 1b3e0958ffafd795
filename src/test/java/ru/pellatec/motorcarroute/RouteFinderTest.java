package ru.pellatec.motorcarroute;

import org.junit.BeforeClass;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RouteFinderTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    static EndPoint at(double x, double y) {
        return new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, new Location(x, y), null, 0, true, false, null);
    }

    static MotorcarRoute find(EndPoint start, EndPoint finish) {
        List<Route> routes = new ArrayList<>();
        new RouteFinder().findRoute(new RouteConditions(start, finish), routes);
        return routes.isEmpty() ? null : (MotorcarRoute) routes.get(0);
    }

    @Test
    public void findsRoutes() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        MotorcarRoute route = find(at(3068170, 7116560), at(3068100, 7116100));
        System.out.println(route.getNodes() + " " + route.getDistanceToNodeInKilometers(route.getNodes().size() - 1));
        for (RouteEdge e : route.getEdges()) System.out.print(e.type + "/" + e.branchingPossible + " ");
        for (Tip t : new TipRecognizer().recognizeTips(route)) System.out.println(t.getType() + " " + t.getDistanceInKilometers() + " " + t.getNodeIndex() + " " + t.getRingExitNumber());
    }
}
