package ru.pellatec.view.impl.render.layer;

import android.graphics.Canvas;

import java.util.List;

import ru.pellatec.impl.style.LayerDecorator;
import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.LayerDecoratorsPool;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.SimpleMapSelection;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.WorldTransformation;

/**
 * Draws the layers of the current map style in z-order through their decorators, in world
 * coordinates. A pass stops after RenderControl.RENDER_TIME_LIMIT ms or when rendering is
 * terminated, and the next call goes on with the next layer.
 */
public class LayerRenderer {
    private final LayerDecoratorPaintingData paintingData = new LayerDecoratorPaintingData();
    private volatile MapSelection selection = new SimpleMapSelection(new long[0]);

    /**
     * Nothing is carried over between frames: the progress is kept in LayersRenderingState.
     */
    public void resetRendering() {
    }

    public void setSelection(MapSelection selection) {
        this.selection = selection != null ? selection : new SimpleMapSelection(new long[0]);
    }

    /**
     * @return true when every layer of the frame is drawn, false when layers remain
     */
    public boolean renderLayers(Canvas canvas, float viewHeight, LayersRenderingState state,
                                RectCachedList dirtyRects) {
        if (state.isFullRendered()) {
            return true;
        }
        final long start = System.currentTimeMillis();
        final List<StyledLayer> layers = Configuration.getMap().getSortedByZOrderAllLayerStyles();
        paintingData.set(canvas, dirtyRects, viewHeight, state, selection);
        int index = state.currentLayerIndex();
        if (index < 0) {
            index = 0;
            state.beginLayer(index);
        }
        boolean renderedAny = false;
        canvas.save();
        canvas.setMatrix(WorldTransformation.matrix());
        try {
            while (index < layers.size()) {
                if (renderedAny && !state.isForcedToFinish() && (RenderControl.isRenderTerminated()
                        || System.currentTimeMillis() - start > RenderControl.RENDER_TIME_LIMIT)) {
                    return false;
                }
                StyledLayer layer = layers.get(index);
                if (!layer.isGeneralized(viewHeight)) {
                    render(layer);
                    renderedAny = true;
                }
                index++;
                state.beginLayer(index);
            }
        } finally {
            canvas.restore();
        }
        return true;
    }

    private void render(StyledLayer layer) {
        LayerDecorator decorator = LayerDecoratorsPool.borrowDecorator(layer.getDecorator());
        try {
            paintingData.setLayer(layer);
            decorator.render(paintingData);
        } finally {
            LayerDecoratorsPool.returnDecorator(decorator);
        }
    }
}
