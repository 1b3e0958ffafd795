/*
 * Draws two triangles, red for north and dark grey for south, defined in unit coordinates. Each
 * frame they are scaled to screen size and rotated by the current view angle. Nothing is drawn
 * unless ViewTransformation accepts the compass source.
 */
package ru.pellatec.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import ru.pellatec.system.Scaler;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.TopRender;
import ru.pellatec.view.impl.render.ViewTransformation;

/**
 * While the compass turns the map, draws an arrow in the top left corner that points to the north
 * of the map.
 */
public class CompassArrowRender extends TopRender {
    private static final float SIZE_DP = 16f;
    private static final float MARGIN_DP = 12f;

    private final Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path north = new Path();
    private final Path south = new Path();

    public CompassArrowRender() {
        northPaint.setColor(Color.RED);
        southPaint.setColor(Color.DKGRAY);
        // The north triangle has its tip at y = -1, which is up on the canvas, and a base 0.8 wide
        // on the x axis. The south triangle mirrors it down to y = 1.
        north.moveTo(0, -1);
        north.lineTo(0.4f, 0);
        north.lineTo(-0.4f, 0);
        north.close();
        south.moveTo(0, 1);
        south.lineTo(0.4f, 0);
        south.lineTo(-0.4f, 0);
        south.close();
    }

    @Override
    public void render(Canvas canvas, MatrixEx matrix) {
        if (!ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE)) {
            return;
        }
        float size = SIZE_DP * Scaler.getScale();
        float margin = MARGIN_DP * Scaler.getScale();
        canvas.save();
        // The arrow's centre lies margin + size from the corner, so an arrow of radius size just
        // clears the margin. At scale 2 that is 24 + 32 = 56 px.
        canvas.translate(margin + size, margin + size);
        canvas.rotate(ViewTransformation.getAngle());
        canvas.scale(size, size);
        canvas.drawPath(north, northPaint);
        canvas.drawPath(south, southPaint);
        canvas.restore();
    }
}
