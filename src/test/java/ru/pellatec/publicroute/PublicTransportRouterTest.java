/*
 * Checks the public transport router on the sample town, which is built and loaded before each
 * test. Each case builds pick-on-map conditions between two points, has the router fill a list of
 * routes and reads each one as a RoutingAnswer. An answer is reduced to a string of ridden line
 * lists and stop-to-stop transfers, then compared in order with expected travel times. A second
 * test checks that a far destination, a truncated network file and a deleted one each leave the
 * answer list empty.
 */
package ru.pellatec.publicroute;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.publicroute.answer.RoutingAnswerAbstractPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransferPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransportPath;
import ru.pellatec.publicroute.answer.RoutingAnswerWalkPath;
import ru.pellatec.route.Route;
import ru.pellatec.system.ConfigurationTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublicTransportRouterTest {

    /**
     * Each test gets a fresh folder, and the sample town is built into it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Folder of the built town; the failure test reaches into its transport subfolder to damage
     * the network file.
     */
    private File town;

    @Before
    public void loadTown() throws Exception {
        town = ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    /**
     * EndPoint takes float coordinates, so the map coordinates are narrowed here; the two points
     * are labelled "A" and "B".
     */
    public static RouteConditions between(double x1, double y1, double x2, double y2) {
        RouteConditions conditions = new RouteConditions(
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, (float) x1, (float) y1, "A", 0, true, false, null),
                new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, (float) x2, (float) y2, "B", 0, true, false, null));
        conditions.setTransportType(RouteConditions.TransportType.PUBLIC);
        return conditions;
    }

    /**
     * The router fills a list the caller supplies instead of returning one, so an empty list is
     * how "no route" shows up here.
     */
    private static List<Route> find(RouteConditions conditions) {
        List<Route> routes = new ArrayList<>();
        new PublicTransportRouter().findRoutes(conditions, routes);
        return routes;
    }

    /** Line ids of the rides, and "T" for a transfer between two stops. */
    private static String shape(Route route) {
        StringBuilder shape = new StringBuilder();
        for (RoutingAnswerAbstractPath path : ((RoutingAnswer) route).getPaths()) {
            // A ride adds the printed line list of its first route, such as "[401]"; a transfer
            // adds "T" only when it has exactly two nodes, one stop to another; walks add nothing.
            // That gives shapes such as "[401] T [403]".
            if (path instanceof RoutingAnswerTransportPath)
                shape.append(((RoutingAnswerTransportPath) path).getRoutes().get(0).getRoutes()).append(' ');
            else if (path instanceof RoutingAnswerTransferPath && path.getNodes().size() == 2) shape.append("T ");
        }
        return shape.toString().trim();
    }

    @Test
    public void answersFastestFirstWithWalksRidesAndChanges() {
        // building 101 (Lenin Street 1) to building 112 (Mira Avenue 33)
        List<Route> routes = find(between(3068100, 7116100, 3069200, 7117000));
        // The expected arrays below hold five entries and are indexed up to routes.size(), so this
        // assumes MAX_ANSWERS is five.
        assertEquals(PublicTransportRouter.MAX_ANSWERS, routes.size());
        // The times rise from 849 s to 1089 s, so the router must order answers fastest first.
        long[] times = {849, 921, 992, 1057, 1089};
        String[] shapes = {"[401] T [403]", "[403]", "[401]", "[402] [403]", "[401] [402] [403]"};
        for (int i = 0; i < routes.size(); i++) {
            assertEquals(times[i], ((RoutingAnswer) routes.get(i)).getTimeInSec());
            assertEquals(shapes[i], shape(routes.get(i)));
        }
        // In the fastest answer, path 0 walks to stop 301 from the start, path 1 rides, path 2 is
        // the transfer, path 3 rides again and path 4 walks to the finish.
        List<RoutingAnswerAbstractPath> paths = ((RoutingAnswer) routes.get(0)).getPaths();
        assertEquals(301, ((RoutingAnswerWalkPath) paths.get(0)).getToStationPlace());
        // A zero delta works because the walk begins exactly at the requested start point.
        assertEquals(3068100, paths.get(0).getNodes().get(0).x(), 0);
        // bus 5 from stop 301 to 304 over 302 and 303
        assertEquals(4, paths.get(1).getNodes().size());
        assertEquals(1, ((RoutingAnswerTransportPath) paths.get(1)).getRoutes().get(0).getType());
        assertEquals(3, ((RoutingAnswerTransportPath) paths.get(3)).getRoutes().get(0).getType());
        assertEquals(3069200, paths.get(4).getNodes().get(1).x(), 0);

        // lines run both ways
        assertEquals("[403] T [401]", shape(find(between(3069200, 7117000, 3068100, 7116100)).get(0)));
    }

    @Test
    public void noAnswerOutOfWalkingReachOrWithABrokenOrMissingNetwork() throws Exception {
        // The destination lies about 7 km east of the start, which is beyond any walk to a stop.
        assertTrue(find(between(3068100, 7116100, 3075000, 7117000)).isEmpty());
        File network = new File(town, "transport/" + TransportNetwork.FILE_NAME);
        // Keeps only the first 100 bytes of the network file, so reading it must fail without
        // throwing out of findRoutes.
        Files.write(network.toPath(), Arrays.copyOf(Files.readAllBytes(network.toPath()), 100));
        assertTrue(find(between(3068100, 7116100, 3069200, 7117000)).isEmpty());
        // The assertion also proves that the file existed before the last check.
        assertTrue(network.delete());
        assertTrue(find(between(3068100, 7116100, 3069200, 7117000)).isEmpty());
    }
}
