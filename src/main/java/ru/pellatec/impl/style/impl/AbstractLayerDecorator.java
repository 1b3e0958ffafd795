package ru.pellatec.impl.style.impl;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Collection;
import java.util.LinkedHashSet;

import ru.pellatec.impl.style.LayerDecorator;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

/**
 * Base of the decorators: finds the geometries of a layer that lie under the dirty areas of the
 * image.
 */
public abstract class AbstractLayerDecorator implements LayerDecorator {

    protected final Geometry reusableGeometry = new Geometry();

    /**
     * Indices in the layer of the gathered geometries, in the order they were found.
     */
    protected final Collection<Long> geometriesInnerIds = new LinkedHashSet<Long>();

    private final RectF worldRect = new RectF();

    /**
     * Turns each dirty pixel rect into world coordinates and collects the layer's geometries
     * there, each once.
     */
    protected void gatherGeometries(StyledLayer layer, RectCachedList dirtyRects, LayersRenderingState state) {
        geometriesInnerIds.clear();
        for (Rect dirty : dirtyRects.list()) {
            worldRect.set(dirty);
            WorldTransformation.inverse().mapRect(worldRect);
            geometriesInnerIds.addAll(layer.query(worldRect));
        }
    }
}
