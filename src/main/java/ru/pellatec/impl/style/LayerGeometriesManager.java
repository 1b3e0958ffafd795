package ru.pellatec.impl.style;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.pellatec.spatial.geometry.Geometry;

/**
 * Access to the geometries of one layer: by index in the layer, by global id, and by area.
 */
public interface LayerGeometriesManager {
    void reuse(Geometry geometry, long index);

    long getGeometryIdBy(long index);

    long getInnerGeometryIdBy(long outerIndex);

    List<Long> query(Rect rect);

    List<Long> query(RectF rect);
}
