/*
 * Meets the LayerGeometriesManager contract only in form: each of its five methods throws
 * UnsupportedOperationException, so any call on an instance fails at once.
 */
package ru.pellatec.impl.style;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.pellatec.spatial.geometry.Geometry;

/**
 * The geometry model kept in the town database. Not used yet: StyledLayersInfo sends every layer
 * to the binary model.
 */
public final class LayerGeometriesManagerV2 implements LayerGeometriesManager {
    /**
     * One message is shared by every throwing method, so each failure reads the same.
     */
    private static final String MISSING = "the database geometry model is not supported";

    private final int layerId;

    /**
     * The constructor only stores the id, so building an instance never throws.
     */
    public LayerGeometriesManagerV2(int layerId) {
        this.layerId = layerId;
    }

    @Override
    public void reuse(Geometry geometry, long index) {
        throw new UnsupportedOperationException(MISSING);
    }

    @Override
    public long getGeometryIdBy(long index) {
        throw new UnsupportedOperationException(MISSING);
    }

    @Override
    public long getInnerGeometryIdBy(long outerIndex) {
        throw new UnsupportedOperationException(MISSING);
    }

    @Override
    public List<Long> query(Rect rect) {
        throw new UnsupportedOperationException(MISSING);
    }

    @Override
    public List<Long> query(RectF rect) {
        throw new UnsupportedOperationException(MISSING);
    }
}
