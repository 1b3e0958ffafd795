/*
 * Draws polygon and line geometries of a styled layer onto an Android Canvas in two optional
 * passes, fill and then stroke. It first collects the ids to draw with gatherGeometries, then
 * loads each one into the shared reusable geometry. Subclasses create the base paints, supply one
 * paint wrapper per pass and may swap in a different paint for each geometry. The fill pass
 * changes the paint style only when the geometry type changes, and it draws selected geometries
 * with a copy of the fill paint in opaque yellow.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

public abstract class AbstractPolygonLayerDecorator extends AbstractLayerDecorator {

    /**
     * Scratch paint reused on every frame. It gets the common fill settings and the same style
     * changes, so a selected geometry is drawn like the others except for its colour.
     */
    private final Paint selectionPaint = new Paint();
    /**
     * Keyed by the layer's unique id and filled lazily by getFill. Each layer's fill paint is
     * created once and then reused on every frame.
     */
    private final SparseArray<PaintWithGeometryType> fillMap = new SparseArray<>();
    private final SparseArray<PaintWithGeometryType> strokeMap = new SparseArray<>();

    /**
     * Calls createFillPaint only when the id has no entry yet. Later calls with the same id return
     * the same wrapper instance, so changes made to it persist between calls.
     */
    protected final PaintWithGeometryType getFill(StyledLayer layer) {
        int id = layer.getUniqueId();

        PaintWithGeometryType fillPaint = fillMap.get(id);

        if (fillPaint == null) {
            fillPaint = new PaintWithGeometryType(createFillPaint(layer));
            fillMap.put(id, fillPaint);
        }

        return fillPaint;
    }

    protected final PaintWithGeometryType getStroke(StyledLayer layer) {
        int id = layer.getUniqueId();

        PaintWithGeometryType strokePaint = strokeMap.get(id);

        if (strokePaint == null) {
            strokePaint = new PaintWithGeometryType(createStrokePaint(layer));
            strokeMap.put(id, strokePaint);
        }

        return strokePaint;
    }

    @Override
    public void render(LayerDecoratorPaintingData layerDecoratorPaintingData) {
        StyledLayer layer = layerDecoratorPaintingData.getLayer();
        Canvas canvas = layerDecoratorPaintingData.getCanvas();
        RectCachedList dirtyRects = layerDecoratorPaintingData.getDirtyRects();
        long[] selectedGeometriesIds = layerDecoratorPaintingData.getSelectedGeometriesIds();

        LayersRenderingState renderingState = layerDecoratorPaintingData.getLayerRenderingState();

        gatherGeometries(layer, dirtyRects, renderingState);

        if (renderingState.needFillPaint()) {
            renderFill(canvas, renderingState, layer, selectedGeometriesIds);
        }

        if (renderingState.needStrokePaint()) {
            renderStroke(canvas, renderingState, layer, selectedGeometriesIds);
        }
    }

    protected void renderStroke(Canvas canvas,
                                LayersRenderingState renderingState,
                                StyledLayer layer,
                                long[] selectedGeometriesIds) {
        // One base paint serves the whole pass, and concreteStroke can return a different paint
        // for each geometry.
        PaintWithGeometryType commonStrokePaint = commonStrokePaint(layer);

        Paint paint = commonStrokePaint.getPaint();

        for (Long id : geometriesInnerIds) {
            // Loads the geometry's data into the shared reusableGeometry object, which is
            // overwritten on each iteration.
            layer.reuse(reusableGeometry, id);

            Paint concrete = concreteStroke(paint, reusableGeometry, layer);

            reusableGeometry.draw(canvas, concrete);
        }

        renderingState.strokePainted();
    }

    protected void renderFill(Canvas canvas,
                              LayersRenderingState renderingState,
                              StyledLayer layer,
                              long[] selectedGeometriesIds) {


        PaintWithGeometryType commonFillPaint = commonFillPaint(layer);

        // Copies the current common fill settings before the loop changes any style.
        selectionPaint.set(commonFillPaint.getPaint());

        for (Long id : geometriesInnerIds) {
            layer.reuse(reusableGeometry, id);

            // Optimization!
            // We don't need to set style or paint each iteration
            byte type = reusableGeometry.getType();

            // The style is set only when the type differs from the one stored on the wrapper. For
            // a run of type-3 geometries, FILL is set once and later ones skip the switch.
            if (type != commonFillPaint.getType()) {
                commonFillPaint.setType(type);

                switch (type) {
                    case 3:
                        commonFillPaint.setStyle(Paint.Style.FILL);
                        selectionPaint.setStyle(Paint.Style.FILL);
                        break;

                    case 2:
                        commonFillPaint.setStyle(Paint.Style.STROKE);
                        selectionPaint.setStyle(Paint.Style.STROKE);
                        break;

                    default:
                        // the type is not remembered, so the next geometry of this type is skipped as well
                        commonFillPaint.setType((byte) -1);
                        continue;
                }
            }

            // The paint is copied again here so it picks up the current style, and then forced to
            // opaque yellow (ARGB 255,255,255,0). This overrides any alpha the common paint had.
            if (isGeometrySelected(reusableGeometry, selectedGeometriesIds)) {
                selectionPaint.set(commonFillPaint.getPaint());
                selectionPaint.setARGB(255, 255, 255, 0);
                reusableGeometry.draw(canvas, concreteFill(selectionPaint, reusableGeometry, layer));
            } else {
                reusableGeometry.draw(canvas, concreteFill(commonFillPaint.getPaint(), reusableGeometry, layer));
            }
        }

        renderingState.fillPainted();
    }

    /**
     * Linear scan over the selected ids, run once per drawn geometry. An empty array means no
     * geometry is selected.
     */
    protected boolean isGeometrySelected(Geometry geometry, long[] selectedGeometriesIds) {
        for (long geometryId : selectedGeometriesIds) {
            if (geometryId == geometry.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called by getStroke at most once per layer id; the result is cached in strokeMap.
     */
    protected abstract Paint createStrokePaint(StyledLayer layer);

    protected abstract Paint createFillPaint(StyledLayer layer);

    protected abstract PaintWithGeometryType commonStrokePaint(StyledLayer layer);

    protected abstract PaintWithGeometryType commonFillPaint(StyledLayer layer);

    protected abstract Paint concreteStroke(Paint paint, Geometry geometry, StyledLayer layer);

    /**
     * Returns the paint actually used to draw this geometry. It receives either the common fill
     * paint or the yellow selection paint.
     */
    protected abstract Paint concreteFill(Paint paint, Geometry geometry, StyledLayer layer);
}
