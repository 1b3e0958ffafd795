/*
 * Draws each line of the layer with the default stroke, then adds a filled triangle at the line's
 * midpoint in the stroke colour, fully opaque. The arrow size is a fixed screen size mapped
 * through the inverse world transformation, so it is recomputed on every stroke pass. Only
 * geometries of type LINE_STRING that have a path get an arrow. The PathMeasure, Path and the two
 * float arrays are fields reused for every geometry, so they hold state only during one call.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

/**
 * Default drawing plus an arrow in the middle of each line, pointing along its direction, for
 * one-way streets.
 */
public class DirectionDecorator extends DefaultDecorator {
    private static final float ARROW_SIZE_PX = 6f;
    private static final byte LINE_STRING = 2;

    private final PathMeasure pathMeasure = new PathMeasure();
    private final Path arrow = new Path();
    private final float[] position = new float[2];
    private final float[] tangent = new float[2];
    private final Paint arrowPaint = new Paint();

    public DirectionDecorator() {
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void renderStroke(Canvas canvas, LayersRenderingState renderingState, StyledLayer layer,
                                long[] selectedGeometriesIds) {
        super.renderStroke(canvas, renderingState, layer, selectedGeometriesIds);
        arrowPaint.setColor(layer.getStrokeColor());
        // setColor also copies the stroke colour's alpha, so alpha is forced back to 255 to keep
        // the arrow opaque even when the stroke is translucent.
        arrowPaint.setAlpha(255);
        float size = WorldTransformation.inverse().mapRadius(ARROW_SIZE_PX);
        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);
            if (reusableGeometry.getType() != LINE_STRING || reusableGeometry.getPath() == null) {
                continue;
            }
            pathMeasure.setPath(reusableGeometry.getPath().androidPath(), false);
            // The arrow spans two sizes from tip to base, so lines shorter than four sizes are
            // skipped; for example, with size 3 a line needs length 12.
            if (pathMeasure.getLength() < size * 4) {
                continue;
            }
            // The tangent is a unit vector along the path's drawing direction at half its length,
            // so the arrow points from the first point toward the last.
            pathMeasure.getPosTan(pathMeasure.getLength() / 2, position, tangent);
            // tip ahead along the tangent, base corners to either side behind it
            arrow.reset();
            arrow.moveTo(position[0] + tangent[0] * size, position[1] + tangent[1] * size);
            // Adding and subtracting the tangent turned a quarter turn (-ty, tx) gives the
            // corners; with tangent (1,0), size 3 and middle (0,0) the tip is (3,0) and the
            // corners are (-3,3) and (-3,-3).
            arrow.lineTo(position[0] - tangent[0] * size - tangent[1] * size,
                    position[1] - tangent[1] * size + tangent[0] * size);
            arrow.lineTo(position[0] - tangent[0] * size + tangent[1] * size,
                    position[1] - tangent[1] * size - tangent[0] * size);
            arrow.close();
            canvas.drawPath(arrow, arrowPaint);
        }
    }
}
