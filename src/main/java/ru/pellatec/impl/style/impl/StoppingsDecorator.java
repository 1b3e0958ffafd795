/*
 * Replaces the default fill and stroke passes with one circle per gathered geometry, centred at
 * its path's centerX and centerY. The radius is a fixed screen size mapped through the inverse
 * world transformation. The fill pass draws selected stops with a copy of the fill paint set to
 * opaque yellow. The stroke pass passes an empty id array, so outlines are never drawn as
 * selected. Each pass reports itself done on the rendering state, and the protrusion is the same
 * radius.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Canvas;
import android.graphics.Paint;

import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

/**
 * Public transport stops: each geometry is drawn as a dot of a fixed screen size at its centre,
 * filled and outlined with the layer colours.
 */
public class StoppingsDecorator extends DefaultDecorator {
    private static final float STOP_RADIUS_PX = 4f;

    private final Paint selectionPaint = new Paint();

    @Override
    protected void renderFill(Canvas canvas, LayersRenderingState renderingState, StyledLayer layer,
                              long[] selectedGeometriesIds) {
        drawStops(canvas, layer, commonFillPaint(layer).getPaint(), Paint.Style.FILL, selectedGeometriesIds);
        renderingState.fillPainted();
    }

    @Override
    protected void renderStroke(Canvas canvas, LayersRenderingState renderingState, StyledLayer layer,
                                long[] selectedGeometriesIds) {
        drawStops(canvas, layer, commonStrokePaint(layer).getPaint(), Paint.Style.STROKE, new long[0]);
        renderingState.strokePainted();
    }

    /**
     * Selected stops are drawn in the same opaque yellow as selected polygons.
     */
    private void drawStops(Canvas canvas, StyledLayer layer, Paint paint, Paint.Style style, long[] selectedIds) {
        // drawCircle fills or outlines according to the paint's style, so the common paint is
        // forced to this pass's style.
        paint.setStyle(style);
        // Copying the current paint first keeps its style and width, and then only the colour
        // changes.
        selectionPaint.set(paint);
        selectionPaint.setARGB(255, 255, 255, 0);
        float radius = WorldTransformation.inverse().mapRadius(STOP_RADIUS_PX);
        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);
            // Geometries without a path are skipped, because there is no centre to draw at.
            if (reusableGeometry.getPath() != null) {
                canvas.drawCircle(reusableGeometry.getPath().centerX(), reusableGeometry.getPath().centerY(), radius,
                        isGeometrySelected(reusableGeometry, selectedIds) ? selectionPaint : paint);
            }
        }
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, ru.pellatec.spatial.geometry.Geometry geometry) {
        return WorldTransformation.inverse().mapRadius(STOP_RADIUS_PX);
    }
}
