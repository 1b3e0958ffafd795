/*
 * Looks up each global geometry id in every styled layer of the configured map. For each layer
 * that holds it, the path bounds are widened on all sides by the decorator's protrusion and
 * unioned into the result. One reusable Geometry and one RectF serve every call, so the method is
 * synchronized.
 */
package ru.pellatec.system;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.pellatec.impl.style.LayerDecorator;
import ru.pellatec.impl.style.LayerDecoratorsPool;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;

/**
 * The world area that geometries cover once painted: their bounds widened by what each layer's
 * decorator paints beyond them.
 */
public class GeometryPaintedEnvelopCalculator {
    private final Geometry reusableGeometry = new Geometry();
    private final RectF bounds = new RectF();

    /**
     * @return the envelope; empty, never null, when no geometry is found
     */
    public synchronized RectF calculateFloatEnvelopeOf(List<Long> globalGeometryIds, Rect visibleWorldBounds) {
        RectF envelope = new RectF();
        boolean found = false;
        for (Long id : globalGeometryIds) {
            for (StyledLayer layer : Configuration.getMap().getAllLayerStyles()) {
                // An id held by several layers adds its widened bounds once per layer.
                long index = layer.getInnerGeometryIdBy(id);
                if (index < 0) {
                    continue;
                }
                layer.reuse(reusableGeometry, index);
                if (reusableGeometry.getPath() == null) {
                    continue;
                }
                reusableGeometry.getPath().androidPath().computeBounds(bounds, true);
                // The decorator is borrowed from a pool and returned in finally, so it goes back
                // even if the protrusion call throws.
                LayerDecorator decorator = LayerDecoratorsPool.borrowDecorator(layer.getDecorator());
                try {
                    float protrusion = decorator.getProtrusionFromGeometryEnvelope(layer, reusableGeometry);
                    // A negative inset grows the rect: bounds 0,0,10,10 with protrusion 2 become
                    // -2,-2,12,12.
                    bounds.inset(-protrusion, -protrusion);
                } finally {
                    LayerDecoratorsPool.returnDecorator(decorator);
                }
                // found makes the first bounds replace the empty starting envelope outright.
                if (found) {
                    envelope.union(bounds);
                } else {
                    envelope.set(bounds);
                    found = true;
                }
            }
        }
        return envelope;
    }
}
