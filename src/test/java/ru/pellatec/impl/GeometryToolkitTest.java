package ru.pellatec.impl;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GeometryToolkitTest {

    static LineSegment from(double x, double y, double toX, double toY) {
        return new LineSegment(new PointD(x, y), new PointD(toX, toY));
    }

    @Test
    public void anglesTellStraightLeftAndRight() {
        // at (0, 0), coming from the west: back to the west and on to the east, north or south
        LineSegment back = from(0, 0, -10, 0);
        assertEquals(Math.PI, GeometryToolkit.determineAngle(from(0, 0, 10, 0), back), 1e-9);
        assertEquals(Math.PI / 2, GeometryToolkit.determineAngle(from(0, 0, 0, 10), back), 1e-9);
        assertEquals(3 * Math.PI / 2, GeometryToolkit.determineAngle(from(0, 0, 0, -10), back), 1e-9);
        assertEquals(0, GeometryToolkit.determineAngle(back, back), 1e-9);
    }

    @Test
    public void nearestPointIsTheProjectionOnTheNearestSegmentOrAnEnd() {
        List<PointD> polyline = Arrays.asList(new PointD(0, 0), new PointD(100, 0), new PointD(100, 100));
        NearestPointDeterminationResult inside = GeometryToolkit.determineNearestPointOnPolyline(polyline, new PointD(30, -20));
        assertEquals(30, inside.getNearestPoint().x, 1e-9);
        assertEquals(0, inside.getNearestPoint().y, 1e-9);
        assertEquals(0, inside.getNearestSegmentIndex());

        NearestPointDeterminationResult second = GeometryToolkit.determineNearestPointOnPolyline(polyline, new PointD(130, 60));
        assertEquals(100, second.getNearestPoint().x, 1e-9);
        assertEquals(60, second.getNearestPoint().y, 1e-9);
        assertEquals(1, second.getNearestSegmentIndex());

        NearestPointDeterminationResult beyond = GeometryToolkit.determineNearestPointOnPolyline(polyline, new PointD(-50, 10));
        assertEquals(0, beyond.getNearestPoint().x, 1e-9);
        assertEquals(0, beyond.getNearestPoint().y, 1e-9);

        NearestPointDeterminationResult single = GeometryToolkit.determineNearestPointOnPolyline(
                Arrays.asList(new PointD(5, 5)), new PointD(50, 50));
        assertEquals(5, single.getNearestPoint().x, 1e-9);
        assertEquals(0, single.getNearestSegmentIndex());
    }
}
