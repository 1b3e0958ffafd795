/*
 * detectSelection turns a world-space hit box into a SelectionState. findGeometry picks the hit, a
 * database query finds its geoobject, and fill gathers that geoobject's geometries from the loaded
 * layers. The notificator then passes the state to the listeners, and the state is also returned.
 * fill is static and package-visible, so other code in this package can build the same state from
 * global ids alone.
 */
package ru.pellatec.view.impl.selection;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.impl.queries.GeoobjectByGeometryIdQuery;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.system.CollectionsToolKit;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.GeoobjectToolKit;
import ru.pellatec.view.SimpleMapSelection;

/**
 * Finds what a tap hits: the geometry of the topmost selectable layer whose bounds centre is
 * nearest to the tap, and the geoobject it belongs to. Every tap is reported, a tap on nothing as
 * a state without geometries.
 */
public class GeometrySelectionDetector {
    private final SelectionDetectingNotificator notificator;

    public GeometrySelectionDetector(SelectionDetectingNotificator notificator) {
        this.notificator = notificator;
    }

    /**
     * @param worldHitBox the tapped area in world coordinates, top = minimum y
     */
    public SelectionState detectSelection(Activity activity, Rect worldHitBox, MotionEvent event) {
        SelectionState state = new SelectionState();
        // The base position is the hit box centre in world units, set even when nothing is hit.
        // PinManager maps it to the screen.
        state.setBasePosition(worldHitBox.exactCenterX(), worldHitBox.exactCenterY());
        Geometry hit = findGeometry(worldHitBox);
        if (hit != null) {
            Geoobject geoobject = DatabaseHelper.executeOne(new GeoobjectByGeometryIdQuery(hit.getId()));
            state.setSelectedGeoobject(geoobject);
            Collection<Long> ids = GeoobjectToolKit.getGeometriesOf(geoobject);
            // When the geoobject lists no geometries, the tapped geometry's id alone is used, so a
            // hit still selects what was tapped.
            if (ids.isEmpty()) {
                ids = Collections.singletonList(hit.getId());
            }
            fill(state, ids);
        }
        notifyListeners(state, activity);
        return state;
    }

    void notifyListeners(SelectionState state, android.content.Context context) {
        notificator.notifyListeners(state, context);
    }

    private Geometry findGeometry(Rect worldHitBox) {
        List<StyledLayer> layers = Configuration.getMap().getSortedByZOrderAllLayerStyles();
        RectF bounds = new RectF();
        // Layers are walked from the end of the z-ordered list. The topmost selectable layer with
        // any candidate wins, even if a lower layer holds a nearer one.
        for (int i = layers.size() - 1; i >= 0; i--) {
            StyledLayer layer = layers.get(i);
            if (!layer.isSelectable()) {
                continue;
            }
            Geometry nearest = null;
            float nearestDistance = Float.MAX_VALUE;
            for (Long index : layer.query(worldHitBox)) {
                // A fresh Geometry for each candidate keeps the one held in nearest apart from
                // later candidates.
                Geometry geometry = new Geometry();
                layer.reuse(geometry, index);
                if (geometry.getPath() == null) {
                    continue;
                }
                geometry.getPath().androidPath().computeBounds(bounds, true);
                // Distance runs from the tap centre to the centre of the path's bounds, not to the
                // path itself. A tap at (10,10) against bounds centred at (13,14) gives 5, so a
                // long shape crossing the tap can lose to a small shape whose centre lies nearer.
                float distance = (float) Math.hypot(bounds.centerX() - worldHitBox.exactCenterX(),
                        bounds.centerY() - worldHitBox.exactCenterY());
                // The strict comparison keeps the first candidate when two are equally near.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = geometry;
                }
            }
            if (nearest != null) {
                return nearest;
            }
        }
        return null;
    }

    /**
     * Sets the geometries with the given global ids that the loaded layers hold, their envelope
     * and the selection that highlights them.
     */
    static void fill(SelectionState state, Collection<Long> globalIds) {
        List<Geometry> geometries = new ArrayList<Geometry>();
        RectF envelope = null;
        RectF bounds = new RectF();
        for (Long id : globalIds) {
            // For each id, layers are searched in listed order, and the loop stops at the first
            // layer that holds it. So an id adds at most one geometry. Ids held by no layer add
            // none, yet still enter the map selection below.
            for (StyledLayer layer : Configuration.getMap().getAllLayerStyles()) {
                long index = layer.getInnerGeometryIdBy(id);
                if (index < 0) {
                    continue;
                }
                Geometry geometry = new Geometry();
                layer.reuse(geometry, index);
                geometries.add(geometry);
                // A geometry without a path is still selected but adds nothing to the envelope.
                if (geometry.getPath() != null) {
                    geometry.getPath().androidPath().computeBounds(bounds, true);
                    if (envelope == null) {
                        envelope = new RectF(bounds);
                    } else {
                        envelope.union(bounds);
                    }
                }
                break;
            }
        }
        state.setSelectedGeometries(geometries);
        // When no selected geometry has a path, the state keeps no envelope.
        if (envelope != null) {
            Rect rect = new Rect();
            // roundOut floors left and top and ceils right and bottom, so the integer rect covers
            // the float envelope. For example, 1.2 to 3.4 becomes 1 to 4.
            envelope.roundOut(rect);
            state.setSelectedEnvelope(rect);
        }
        state.setMapSelection(new SimpleMapSelection(CollectionsToolKit.getArrayFromCollection(globalIds)));
    }
}
