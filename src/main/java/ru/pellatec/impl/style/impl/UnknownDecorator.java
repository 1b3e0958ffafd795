package ru.pellatec.impl.style.impl;

import android.graphics.Paint;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;

/**
 * Stands for a decorator name the style gives but the application does not know: the layer is
 * not drawn.
 */
public class UnknownDecorator extends AbstractLayerDecorator {

    @Override
    public void render(LayerDecoratorPaintingData data) {
        data.getLayerRenderingState().markAsRendered();
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.BUTT;
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry) {
        return 0;
    }
}
