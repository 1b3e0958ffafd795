/*
 * Draws a bridge as two copies of each line geometry, shifted to opposite sides by a perpendicular
 * offset whose length is the geometry's width. The offset comes only from the path's start and end
 * points. The same offset gives how far drawing reaches beyond the envelope. Each path is shifted
 * in place and shifted back after drawing. The colour comes from the layer's fill colour at full
 * alpha.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.stream.Path;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

public final class BridgeDecorator extends AbstractLayerDecorator {

    private static final int ALPHA_CHANNEL_VALUE = 255;

    /**
     * Shared by every geometry. setUpPaint resets its colour and width at the start of each
     * render.
     */
    private final Paint paint = new Paint();
    /**
     * Returned by getOffsetFor and overwritten by the next call, so callers must use it first.
     */
    private final PointF reusablePoint = new PointF();
    private final PathMeasure reusablePathMeasure = new PathMeasure();

    public BridgeDecorator() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void render(LayerDecoratorPaintingData data) {
        StyledLayer layer = data.getLayer();
        Canvas canvas = data.getCanvas();
        RectCachedList dirtyRects = data.getDirtyRects();

        LayersRenderingState renderingState = data.getLayerRenderingState();

        setUpPaint(paint, layer);

        gatherGeometries(layer, dirtyRects, renderingState);
        render(layer, canvas);

        renderingState.markAsRendered();
    }

    private void render(StyledLayer layer, Canvas canvas) {
        for (Long geometryId : geometriesInnerIds) {
            layer.reuse(reusableGeometry, geometryId);
            render(reusableGeometry, canvas);
        }
    }

    /**
     * The path is shifted by +offset, drawn, shifted by -2*offset, drawn, then shifted by +offset,
     * for a net shift of zero. With offset (3,4) the steps are +3,+4, then -6,-8, then +3,+4.
     */
    private void render(Geometry geometry, Canvas canvas) {
        Path geometryPath = geometry.getPath();

        if (geometryPath != null) {
            PointF offset = getOffsetFor(geometry, reusableGeometry.getWidth());

            geometryPath.androidPath().offset(offset.x, offset.y);
            reusableGeometry.draw(canvas, paint);

            geometryPath.androidPath().offset(offset.x * -2, offset.y * -2);
            reusableGeometry.draw(canvas, paint);

            geometryPath.androidPath().offset(offset.x, offset.y);
        }
    }

    private PointF getOffsetFor(Geometry geometry, float bridgeWidth) {
        Path geometryPath = geometry.getPath();

        if (geometryPath != null) {
            // forceClosed false measures the open path, so length ends at the last point.
            reusablePathMeasure.setPath(geometryPath.androidPath(), false);
            float[] start = {0, 0};
            float[] pointFromGeometryPath = {0, 0};

            float length = reusablePathMeasure.getLength();

            // Only the two endpoints are sampled, so for a curved path the offset follows the
            // straight chord between start and end.
            reusablePathMeasure.getPosTan(0, start, null);
            reusablePathMeasure.getPosTan(length, pointFromGeometryPath, null);

            // Finds the point bridgeWidth away from the end, perpendicular to the chord.
            // Subtracting the end point leaves the offset vector. Start (0,0), end (10,0), width
            // 4: the angle is π/2, the point is (10,4) and the offset is (0,4).
            getPointOnDistanceFromSecondPoint(start, pointFromGeometryPath, bridgeWidth, reusablePoint);

            reusablePoint.set(
                    reusablePoint.x - pointFromGeometryPath[0],
                    reusablePoint.y - pointFromGeometryPath[1]
            );

            return reusablePoint;
        }

        // With no path the offset is zero, so nothing is shifted and the protrusion is 0.
        reusablePoint.set(0, 0);

        return reusablePoint;
    }

    private void getPointOnDistanceFromSecondPoint(float[] point1, float[] point2,
                                                   float distance, PointF destinationPoint) {
        // The chord direction is rotated by π/2. If start equals end, atan2 gives 0 and the offset
        // still has length distance.
        double angle = Math.atan2(point2[1] - point1[1], point2[0] - point1[0]) + Math.PI / 2.0d;

        destinationPoint.set(
                (float) (point2[0] + distance * Math.cos(angle)),
                (float) (point2[1] + distance * Math.sin(angle))
        );
    }


    private void setUpPaint(Paint paint, StyledLayer layer) {
        paint.setARGB(ALPHA_CHANNEL_VALUE,
                Color.red(layer.getFillColor()),
                Color.green(layer.getFillColor()),
                Color.blue(layer.getFillColor())
        );
        // The stroke width is fixed at 5, whatever the layer's style.
        paint.setStrokeWidth(5);
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry) {
        // The protrusion equals the absolute geometry width whenever a path exists, and 0
        // otherwise. A width of 4 gives 4.
        PointF offset = getOffsetFor(geometry, geometry.getWidth());

        return (float) getLengthOfVector(offset);
    }

    private double getLengthOfVector(PointF offset) {
        return Math.sqrt(Math.pow(offset.x, 2) + Math.pow(offset.y, 2));
    }

    public Paint.Style getPaintStyle() {
        return Paint.Style.STROKE;
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.ROUND;
    }
}
