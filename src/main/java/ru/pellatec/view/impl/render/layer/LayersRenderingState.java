package ru.pellatec.view.impl.render.layer;

/**
 * Progress through the sorted layer list within one frame. A layer is done when its decorator
 * marks it rendered, or when both its fill and its stroke have been painted.
 */
public class LayersRenderingState {
    private int currentLayerIndex = -1;
    private boolean fillPainted;
    private boolean strokePainted;
    private boolean layerRendered;
    private boolean complete;
    private boolean forcedToFinish;

    public void reset() {
        currentLayerIndex = -1;
        complete = false;
        startLayer();
    }

    public int currentLayerIndex() {
        return currentLayerIndex;
    }

    /**
     * Moves to the layer with the given index, with nothing of it painted yet.
     */
    public void beginLayer(int index) {
        currentLayerIndex = index;
        startLayer();
    }

    private void startLayer() {
        fillPainted = false;
        strokePainted = false;
        layerRendered = false;
    }

    public boolean isLayerDone() {
        return layerRendered || (fillPainted && strokePainted);
    }

    public void fullRendered() {
        complete = true;
    }

    public boolean isFullRendered() {
        return complete;
    }

    public void forceToFinish(boolean forcedToFinish) {
        this.forcedToFinish = forcedToFinish;
    }

    public boolean isForcedToFinish() {
        return forcedToFinish;
    }

    public void markAsRendered() {
        layerRendered = true;
    }

    public boolean needFillPaint() {
        return !fillPainted;
    }

    public boolean needStrokePaint() {
        return !strokePainted;
    }

    public void fillPainted() {
        fillPainted = true;
    }

    public void strokePainted() {
        strokePainted = true;
    }
}
