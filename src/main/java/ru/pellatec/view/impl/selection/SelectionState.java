package ru.pellatec.view.impl.selection;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.view.MapSelection;

/**
 * A selected map object: its geoobject and geometries, their world envelope, the anchor point in
 * world coordinates (relative to WorldOffset) and the selection to highlight. Every part may be
 * missing: a tap on an empty place gives a state without geometries.
 */
public class SelectionState {
    private Geoobject selectedGeoobject;
    private List<Geometry> selectedGeometries = Collections.emptyList();
    private Rect selectedEnvelope;
    private Float basePointX;
    private Float basePointY;
    private MapSelection mapSelection;
    private List<Bitmap> photos = Collections.emptyList();
    private Runnable photosListener;

    public Geoobject getSelectedGeoobject() {
        return selectedGeoobject;
    }

    public void setSelectedGeoobject(Geoobject selectedGeoobject) {
        this.selectedGeoobject = selectedGeoobject;
    }

    public List<Geometry> getSelectedGeometries() {
        return selectedGeometries;
    }

    public void setSelectedGeometries(List<Geometry> selectedGeometries) {
        this.selectedGeometries = new ArrayList<Geometry>(selectedGeometries);
    }

    /**
     * @return the first selected geometry, or null
     */
    public Geometry getFirstSelectedGeometry() {
        return selectedGeometries.isEmpty() ? null : selectedGeometries.get(0);
    }

    public boolean areGeometriesSet() {
        return !selectedGeometries.isEmpty();
    }

    public Rect getSelectedEnvelope() {
        return selectedEnvelope;
    }

    public void setSelectedEnvelope(Rect selectedEnvelope) {
        this.selectedEnvelope = selectedEnvelope;
    }

    public Float getBasePointX() {
        return basePointX;
    }

    public Float getBasePointY() {
        return basePointY;
    }

    public void setBasePosition(float x, float y) {
        basePointX = x;
        basePointY = y;
    }

    public MapSelection getMapSelection() {
        return mapSelection;
    }

    public void setMapSelection(MapSelection mapSelection) {
        this.mapSelection = mapSelection;
    }

    public List<Bitmap> getPhotos() {
        return photos;
    }

    /**
     * On the UI thread: the loaded photos, the first as the thumbnail; the listener is told.
     */
    public void setPhotos(List<Bitmap> photos) {
        this.photos = photos;
        if (photosListener != null) photosListener.run();
    }

    public void setPhotosListener(Runnable photosListener) {
        this.photosListener = photosListener;
    }
}
