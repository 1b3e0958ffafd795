package ru.pellatec.motorcarroute;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.system.Location;

import static org.junit.Assert.assertEquals;

public class TipRecognizerTest {

    private static final double X = 3068000;
    private static final double Y = 7116000;

    /**
     * A route through the points (metres of map from the town's offset), one edge a step, the
     * edges whose index is listed being of the roundabout; every edge may branch.
     */
    static MotorcarRoute route(double[] xy, int... ringEdges) {
        List<Location> nodes = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) nodes.add(new Location(X + xy[i], Y + xy[i + 1]));
        List<RouteEdge> edges = new ArrayList<>();
        for (int i = 0; i < nodes.size() - 1; i++) edges.add(new RouteEdge(1, 0, true));
        for (int ring : ringEdges) edges.get(ring).type = 13;
        return new MotorcarRoute(null, null, nodes, edges);
    }

    static String types(List<Tip> tips) {
        StringBuilder types = new StringBuilder();
        for (Tip tip : tips) types.append(tip.getType()).append(tip.getType().name().startsWith("RING") ? tip.getRingExitNumber() : "").append(' ');
        return types.toString().trim();
    }

    @Test
    public void turnsAreLeftOrRightPastTwentyDegreesAndOneOfTwoCloseAlike() {
        // east, a 10 degree bend (none), north (left), east (right), 20 map units (12 m) on south
        // (right, too close to the last right turn), then 318 units on, west (right)
        MotorcarRoute route = route(new double[] { 0, 0, 100, 0, 200, 18, 200, 218, 220, 218, 220, -100, 120, -100 });
        // the recognizer has seen another route first
        TipRecognizer recognizer = new TipRecognizer();
        recognizer.recognizeTips(route(new double[] { 0, 0, 0, 300, 300, 300, 300, 0 }));
        List<Tip> tips = recognizer.recognizeTips(route);
        assertEquals("START_ENDPOINT ROTATE_LEFT ROTATE_RIGHT ROTATE_RIGHT FINISH_ENDPOINT", types(tips));
        assertEquals(route.getDistanceToNodeInKilometers(2), tips.get(1).getDistanceInKilometers(), 1e-9);
        assertEquals(route.getDistanceToNodeInKilometers(3), tips.get(2).getDistanceInKilometers(), 1e-9);
        assertEquals(route.getDistanceToNodeInKilometers(5), tips.get(3).getDistanceInKilometers(), 1e-9);
        assertEquals(5, tips.get(3).getNodeIndex());
    }

    @Test
    public void aRoundaboutGivesOneExitTipByItsTurnAndTheExitsPassed() {
        // in from the west on a counter-clockwise ring of radius 30 round (100, 0), then out east
        double[] west = { 0, 0, 70, 0, 79, -21, 100, -30, 121, -21, 130, 0, 200, 0 };
        List<Tip> tips = new TipRecognizer().recognizeTips(route(west, 1, 2, 3, 4));
        assertEquals("START_ENDPOINT RING_EXIT_1804 FINISH_ENDPOINT", types(tips));
        assertEquals(route(west).getDistanceToNodeInKilometers(5), tips.get(1).getDistanceInKilometers(), 1e-9);

        TipRecognizer recognizer = new TipRecognizer();
        assertEquals(Tip.Type.RING_EXIT_360, recognizer.determineRingExitTipTypeByAngle(0.1));
        assertEquals(Tip.Type.RING_EXIT_90, recognizer.determineRingExitTipTypeByAngle(Math.PI / 4));
        assertEquals(Tip.Type.RING_EXIT_270, recognizer.determineRingExitTipTypeByAngle(7 * Math.PI / 4));
        assertEquals(Tip.Type.RING_EXIT_360, recognizer.determineRingExitTipTypeByAngle(1.9 * Math.PI));
    }
}
