/*
 * Supplies the paints that the polygon base class asks for: one stroke paint and one fill paint
 * built from the layer style. The per-geometry hooks return these unchanged, so every geometry of
 * a layer is drawn alike.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Color;
import android.graphics.Paint;

import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;

/**
 * Fills and outlines the geometries with the colours, opacities and widths of the layer style.
 * Widths are in world units.
 */
public class DefaultDecorator extends AbstractPolygonLayerDecorator {

    @Override
    protected Paint createStrokePaint(StyledLayer layer) {
        Paint paint = createPaint(layer.getStrokeColor(), layer.getStrokeOpacity(), layer.getStrokeWidth());
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Override
    protected Paint createFillPaint(StyledLayer layer) {
        Paint paint = createPaint(layer.getFillColor(), layer.getFillOpacity(), layer.getFillWidth());
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private Paint createPaint(int color, float opacity, Integer width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Only the red, green and blue of the style colour are kept; transparency comes from the
        // opacity alone.
        paint.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        // Opacity is clamped to 0..1 and then scaled, so 0.5 gives 128, 1.7 gives 255 and -0.2
        // gives 0.
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
        // A missing width becomes 0, which Android draws as a one-pixel hairline for strokes.
        paint.setStrokeWidth(width != null ? width : 0);
        // The cap is taken from getPaintStrokeCap, so the paints use the same round caps that this
        // class reports.
        paint.setStrokeCap(getPaintStrokeCap());
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    @Override
    protected PaintWithGeometryType commonStrokePaint(StyledLayer layer) {
        return getStroke(layer);
    }

    @Override
    protected PaintWithGeometryType commonFillPaint(StyledLayer layer) {
        return getFill(layer);
    }

    @Override
    protected Paint concreteStroke(Paint paint, Geometry geometry, StyledLayer layer) {
        return paint;
    }

    @Override
    protected Paint concreteFill(Paint paint, Geometry geometry, StyledLayer layer) {
        return paint;
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.ROUND;
    }

    /**
     * Half of the wider of the two widths of the layer.
     */
    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry) {
        int fill = layer.getFillWidth() != null ? layer.getFillWidth() : 0;
        int stroke = layer.getStrokeWidth() != null ? layer.getStrokeWidth() : 0;
        // The line is centred on the outline, so only half of its width lies outside it: fill 6
        // and stroke 10 give 5, and no widths give 0.
        return Math.max(fill, stroke) / 2f;
    }
}
