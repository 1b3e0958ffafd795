/*
 * Draws every gathered geometry twice with two reused paints: first a wide line in the layer's
 * stroke colour, then a white dashed line half as wide. Widths and dash lengths are screen-pixel
 * constants multiplied by the size of one pixel in canvas units, taken from the inverse world
 * transformation on each render. After drawing, the layer's rendering state is marked as rendered.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.view.impl.render.WorldTransformation;

/**
 * Railways: a line in the stroke colour with white dashes drawn along its middle.
 */
public class RailwayDecorator extends AbstractLayerDecorator {
    private static final float WIDTH_PX = 4f;
    private static final float DASH_PX = 10f;

    private final Paint linePaint = new Paint();
    private final Paint dashPaint = new Paint();

    public RailwayDecorator() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);
    }

    @Override
    public void render(LayerDecoratorPaintingData data) {
        StyledLayer layer = data.getLayer();
        float pixel = WorldTransformation.inverse().mapRadius(1f);
        int color = layer.getStrokeColor();
        // Only the RGB of the stroke colour is kept, so the rail line is opaque whatever the
        // layer's alpha.
        linePaint.setARGB(255, Color.red(color), Color.green(color), Color.blue(color));
        linePaint.setStrokeWidth(WIDTH_PX * pixel);
        dashPaint.setStrokeWidth(WIDTH_PX / 2 * pixel);
        // A new effect is made on each render because the 10 px on, 10 px off lengths depend on
        // the current pixel size.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{DASH_PX * pixel, DASH_PX * pixel}, 0));

        gatherGeometries(layer, data.getDirtyRects(), data.getLayerRenderingState());
        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);
            reusableGeometry.draw(data.getCanvas(), linePaint);
            // The dash pass comes second so the white dashes lie on top of the coloured line.
            reusableGeometry.draw(data.getCanvas(), dashPaint);
        }
        data.getLayerRenderingState().markAsRendered();
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.BUTT;
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry) {
        // This is half the wider line's width, the farthest the drawing reaches past the
        // geometry's envelope.
        return WorldTransformation.inverse().mapRadius(WIDTH_PX / 2);
    }
}
