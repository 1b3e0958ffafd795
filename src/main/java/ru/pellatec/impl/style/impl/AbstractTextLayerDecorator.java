/*
 * Draws text labels for a layer's geometries in screen coordinates and lets the placement
 * component decide which labels to show. When the layer has a label scale denominator and the view
 * height is at or above it, no labels are drawn. Otherwise the decorator gathers ids, swaps in an
 * identity canvas matrix and sets the font size from the subclass. It then submits every label's
 * bounds to placementApi and draws only the ids reported as placed, before restoring the matrix.
 * The placement area is resized only when the canvas size changes.
 */
package ru.pellatec.impl.style.impl;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.jni.PlacementApi;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.system.SetOfLong;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

abstract class AbstractTextLayerDecorator extends AbstractLayerDecorator {

    /**
     * The system font scale factor, so label sizes follow the user's text-size setting. With
     * scaledDensity 2 the three sizes are 12, 18 and 24 pixels.
     */
    private static final float TEXT_SCALE = Resources.getSystem().getDisplayMetrics().scaledDensity;

    protected static final float SMALL_TEXT_SIZE = 6 * TEXT_SCALE;
    protected static final float MEDIUM_TEXT_SIZE = 9 * TEXT_SCALE;
    protected static final float HUGE_TEXT_SIZE = 12 * TEXT_SCALE;

    protected final PlacementApi placementApi = new PlacementApi();

    private final Paint fontPaint = new Paint();

    /**
     * Starting at -1 means the first frame always triggers a resize, since canvas sizes are never
     * negative.
     */
    private int lastCanvasWidth = -1;
    private int lastCanvasHeight = -1;

    private final Rect reusableBounds = new Rect();
    /**
     * Refilled by placementApi.placed on each frame and read by renderLabels.
     */
    private final SetOfLong reusablePlacedSet = new SetOfLong();

    /**
     * Center alignment makes the x coordinate passed when drawing text the horizontal middle of
     * the label.
     */
    AbstractTextLayerDecorator() {
        fontPaint.setARGB(255, 0, 0, 0);
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.BUTT;
    }

    @Override
    public void render(LayerDecoratorPaintingData layerDecoratorPaintingData) {
        final StyledLayer layer = layerDecoratorPaintingData.getLayer();
        final Canvas canvas = layerDecoratorPaintingData.getCanvas();
        final RectCachedList dirtyRects = layerDecoratorPaintingData.getDirtyRects();
        final float viewHeight = layerDecoratorPaintingData.getViewHeight();

        LayersRenderingState renderingState = layerDecoratorPaintingData.getLayerRenderingState();

        // Example: with a denominator of 5000, a view height of 6000 skips labels and 4000 draws
        // them. A null denominator always draws them.
        final boolean passMinScale = layer.getMinScaleLabelDenominator() != null
                && !(viewHeight < layer.getMinScaleLabelDenominator());

        if (passMinScale) {
            renderingState.markAsRendered();
            return;
        }

        gatherGeometries(layer, dirtyRects, renderingState);

        // Saves the current matrix, because labels are drawn with an identity matrix and the next
        // layer expects the gather matrix back.
        final Matrix gatherMatrix = canvas.getMatrix();

        // Setup canvas to project geometries
        canvas.setMatrix(null);

        // The world transformation values are passed to labelBounds and drawLabel, which project
        // the coordinates themselves.
        final float[] matrix = WorldTransformation.matrix().values();

        // Placement must run first, with this frame's text size: only ids it reports as placed get
        // drawn below.
        fontPaint.setTextSize(getCorrectTextSizeBy(viewHeight));
        updatePlacementApi(layer, canvas, matrix);
        renderLabels(viewHeight, layer, canvas, matrix);

        // Restore matrix for gather
        canvas.setMatrix(gatherMatrix);
        renderingState.markAsRendered();
    }

    private void renderLabels(float viewHeight, StyledLayer layer, Canvas canvas, float[] matrix) {
        // Iterates the same gathered ids as placement. Membership is tested with the geometry's
        // id, the same key that was passed to place.
        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);

            if (reusablePlacedSet.contains(reusableGeometry.getId())) {
                reusableGeometry.drawLabel(canvas, fontPaint, matrix);
            }
        }
    }

    private void updatePlacementApi(StyledLayer layer, Canvas canvas, float[] matrix) {
        updatePlacementApiSize(canvas);
        updatePlacementApiGeometries(layer, canvas, matrix);
    }

    private void updatePlacementApiSize(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // Resizing is skipped when both dimensions match the last frame.
        if (canvasWidth != lastCanvasWidth || canvasHeight != lastCanvasHeight) {
            placementApi.resize(canvasWidth, canvasHeight);
            lastCanvasWidth = canvasWidth;
            lastCanvasHeight = canvasHeight;
        }
    }

    private void updatePlacementApiGeometries(StyledLayer layer, Canvas canvas, float[] matrix) {
        // open and close bracket one placement round. The result is read into reusablePlacedSet
        // before close.
        placementApi.open();

        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);
            reusableGeometry.labelBounds(canvas, fontPaint, matrix, reusableBounds);
            placementApi.place(reusableGeometry.getId(), reusableBounds);
        }

        placementApi.placed(reusablePlacedSet);

        placementApi.close();
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(StyledLayer layer, Geometry geometry) {
        // Labels add no margin beyond the geometry envelope for this decorator.
        return 0;
    }


    /**
     * Maps the view height to a font size, applied before placement so the measured bounds match
     * the drawn text. The size constants above are available for this.
     */
    protected abstract float getCorrectTextSizeBy(float viewHeight);
}
