/*
 * Maps a styled layer's geometry indices onto a `GeometryLayer` and answers rectangle queries
 * through `BinRTree`, using the layer id cast to int. The `GeometryLayer` is attached after
 * construction with `setGeometryLayer`. Until then `reuse` does nothing, and both id lookups
 * return -1. Only indices that fit into an int reach the `GeometryLayer`.
 */
package ru.pellatec.impl.style;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.pellatec.rtree.BinRTree;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.spatial.geometry.GeometryLayer;
import ru.pellatec.system.CollectionsToolKit;

public final class LayerGeometriesManagerV1 implements LayerGeometriesManager {


    private final long layerId;
    private GeometryLayer geometryLayer;

    public LayerGeometriesManagerV1(long layerId) {
        this.layerId = layerId;
    }

    public void setGeometryLayer(GeometryLayer geometryLayer) {
        this.geometryLayer = geometryLayer;
    }

    @Override
    public void reuse(Geometry geometry, long index) {
        // Indices above `Integer.MAX_VALUE` are skipped without error, so the geometry is left
        // untouched. The geometry is switched to BIN mode first, because only its binary form is
        // handed to the layer.
        if (geometryLayer != null && index <= Integer.MAX_VALUE) { // идет речь о старой геометричнской модели, в которой циферные id были int
            geometry.switchTo(Geometry.Mode.BIN);
            geometryLayer.reuse(geometry.getBinGeometry(), (int) index);
        }
    }

    @Override
    public long getGeometryIdBy(long index) {
        // An index above the int range gives -1, the same value as a missing `GeometryLayer`, so
        // callers cannot tell the two cases apart.
        if (geometryLayer != null && index <= Integer.MAX_VALUE) { // идет речь о старой геометричнской модели, в которой циферные id были int
            return geometryLayer.getIdOf((int) index);
        } else {
            return -1;
        }
    }

    @Override
    public long getInnerGeometryIdBy(long outerIndex) {
        if (geometryLayer == null) {
            return -1;
        } else {
            return geometryLayer.getIndexOf(outerIndex);
        }
    }

    @Override
    public List<Long> query(Rect rect) {
        final int[] result = BinRTree.query((int) layerId, rect.left, rect.top, rect.right, rect.bottom);
        return CollectionsToolKit.intArrayToLongList(result);
    }

    @Override
    public List<Long> query(RectF rect) {
        // Rounding can shrink the box by up to half a unit per side, so each side is widened by
        // one more. For example, left 10.4 becomes 10 and then 9, and right 20.6 becomes 21 and
        // then 22.
        final int lowX = Math.round(rect.left) - 1;
        final int lowY = Math.round(rect.top) - 1;
        final int highX = Math.round(rect.right) + 1;
        final int highY = Math.round(rect.bottom) + 1;
        final int[] result = BinRTree.query((int) layerId, lowX, lowY, highX, highY);
        return CollectionsToolKit.intArrayToLongList(result);
    }
}
