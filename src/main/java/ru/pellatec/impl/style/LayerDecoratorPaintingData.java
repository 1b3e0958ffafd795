/*
 * Carries the drawing inputs as mutable fields: set fills those of the whole pass, setLayer
 * switches only the layer, and the getters hand back what was stored.
 */
package ru.pellatec.impl.style;

import android.graphics.Canvas;

import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

/**
 * What a decorator needs to draw one layer of a frame.
 */
public class LayerDecoratorPaintingData {
    private StyledLayer layer;
    private Canvas canvas;
    private RectCachedList dirtyRects;
    private float viewHeight;
    private LayersRenderingState layerRenderingState;
    private MapSelection mapSelection;
    /**
     * Until a selection is set, callers get an empty array rather than null.
     */
    private long[] selectedGeometriesIds = new long[0];

    public void set(Canvas canvas, RectCachedList dirtyRects, float viewHeight,
                    LayersRenderingState layerRenderingState, MapSelection mapSelection) {
        this.canvas = canvas;
        this.dirtyRects = dirtyRects;
        this.viewHeight = viewHeight;
        this.layerRenderingState = layerRenderingState;
        // Goes through setMapSelection so that the cached ids always match the stored selection; a
        // null selection fails there.
        setMapSelection(mapSelection);
    }

    public void setLayer(StyledLayer layer) {
        this.layer = layer;
    }

    public void setMapSelection(MapSelection mapSelection) {
        this.mapSelection = mapSelection;
        // The ids are read once, when this is called, not on each getter call.
        this.selectedGeometriesIds = mapSelection.getSelectedIds();
    }

    public StyledLayer getLayer() {
        return layer;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public RectCachedList getDirtyRects() {
        return dirtyRects;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public LayersRenderingState getLayerRenderingState() {
        return layerRenderingState;
    }

    public MapSelection getMapSelection() {
        return mapSelection;
    }

    public long[] getSelectedGeometriesIds() {
        return selectedGeometriesIds;
    }
}
