package ru.pellatec.impl.style;

import android.graphics.Paint;

import ru.pellatec.spatial.geometry.Geometry;

/**
 * Draws the geometries of a styled layer.
 */
public interface LayerDecorator {
    void render(LayerDecoratorPaintingData data);

    Paint.Cap getPaintStrokeCap();

    /**
     * How far, in world units, the painted geometry reaches beyond its envelope.
     */
    float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry);
}
