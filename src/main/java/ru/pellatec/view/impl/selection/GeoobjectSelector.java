package ru.pellatec.view.impl.selection;

import android.content.Context;
import android.graphics.Rect;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.impl.queries.GeoobjectByIdQuery;
import ru.pellatec.system.GeoobjectToolKit;
import ru.pellatec.view.MapView;
import ru.pellatec.view.viewport.ViewPort;

/**
 * Selects a geoobject by its id.
 */
public class GeoobjectSelector {
    /**
     * The view shows the object with this much room around it.
     */
    private static final float VIEW_MARGIN_FACTOR = 1.5f;

    private final GeometrySelectionDetector detector;

    public GeoobjectSelector(GeometrySelectionDetector detector) {
        this.detector = detector;
    }

    /**
     * Moves to the geoobject and tells the selection listeners about it.
     */
    public SelectionState selectGeoobject(long geoobjectId, Context context) {
        SelectionState state = moveToGeoobject(geoobjectId, context);
        if (state != null) {
            detector.notifyListeners(state, context);
        }
        return state;
    }

    /**
     * Builds the selection of the geoobject and moves the view to it.
     *
     * @return null when there is no such geoobject or it has no geometry on the map
     */
    public SelectionState moveToGeoobject(long geoobjectId, Context context) {
        SelectionState state = getSelection(geoobjectId, context);
        if (state != null && state.getSelectedEnvelope() != null) {
            moveViewTo(state.getSelectedEnvelope());
        }
        return state;
    }

    /**
     * Moves the view to show the area with room around it.
     */
    public static void moveViewTo(Rect area) {
        ViewPort viewPort = MapView.getViewPort();
        viewPort.setHeight(ViewPort.calculateHeightOfViewWith(area.width(), area.height()) * VIEW_MARGIN_FACTOR);
        viewPort.moveTo(area.centerX(), area.centerY());
    }

    /**
     * The selection of the geoobject, anchored at the centre of its envelope; nothing else
     * changes.
     *
     * @return null when there is no such geoobject or it has no geometry on the map
     */
    public SelectionState getSelection(long geoobjectId, Context context) {
        Geoobject geoobject = DatabaseHelper.executeOne(new GeoobjectByIdQuery(geoobjectId));
        if (geoobject == null) {
            return null;
        }
        SelectionState state = new SelectionState();
        state.setSelectedGeoobject(geoobject);
        GeometrySelectionDetector.fill(state, GeoobjectToolKit.getGeometriesOf(geoobject));
        if (state.getSelectedEnvelope() == null) {
            return null;
        }
        state.setBasePosition(state.getSelectedEnvelope().exactCenterX(), state.getSelectedEnvelope().exactCenterY());
        return state;
    }
}
