/*
 * Holds one layer's style values, filled in through the package-private setters by the XML
 * handler. It forwards geometry reuse, id lookups and rectangle queries to a
 * `LayerGeometriesManager` chosen when the layer id is set. `setLayerId` must come before any of
 * these calls, or they fail on a null manager. Equality and hash code depend only on `uniqueId`.
 */
package ru.pellatec.impl.style;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import ru.pellatec.impl.style.impl.DefaultDecorator;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.spatial.geometry.GeometryLayer;

public class StyledLayer {

    /**
     * Stays null until `setLayerId` runs.
     */
    private LayerGeometriesManager geometriesManager;

    /**
     * Null means the scale range has no bound on that side.
     */
    private Integer minScaleDenominator = null;
    private Integer maxScaleDenominator = null;
    private Integer minScaleLabelDenominator = null;

    /**
     * номер слоя бинарной геометрии, с которой связан этот StyledLayer
     */
    private int layerId = -1;
    private int zOrder = 0;
    private boolean selectable = false;
    private boolean glyph = false;
    /**
     * Used when the style names no decorator.
     */
    private Class<? extends LayerDecorator> decorator = DefaultDecorator.class;

    /**
     * Opacities stay 0 until a colour or an explicit opacity is set.
     */
    private int fillColor = 0;
    private int strokeColor = 0;
    private float fillOpacity = 0;
    private float strokeOpacity = 0;
    private Integer fillWidth = null;
    private Integer strokeWidth = null;


    private final int uniqueId;

    public StyledLayer(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void reuse(Geometry feature, long geometryInLayerIndex) {
        geometriesManager.reuse(feature, geometryInLayerIndex);
    }

    public long getGeometryIdBy(long geometryLocalIndex) {
        return geometriesManager.getGeometryIdBy(geometryLocalIndex);
    }

    /**
     * @return -1, если что-то не так
     */
    public long getInnerGeometryIdBy(long geometryLocalIndex) {
        return geometriesManager.getInnerGeometryIdBy(geometryLocalIndex);
    }

    public List<Long> query(Rect visibleInGeoWindow) {
        return geometriesManager.query(visibleInGeoWindow);
    }

    public List<Long> query(RectF visibleInGeoWindow) {
        return geometriesManager.query(visibleInGeoWindow);
    }

    public final int getUniqueId() {
        return uniqueId;
    }

    public final Integer getMinScaleLabelDenominator() {
        return minScaleLabelDenominator;
    }

    public final Integer getMinScaleDenominator() {
        return minScaleDenominator;
    }

    public final Integer getMaxScaleDenominator() {
        return maxScaleDenominator;
    }

    public final int getFillColor() {
        return fillColor;
    }

    public final int getStrokeColor() {
        return strokeColor;
    }

    public final int getLayerId() {
        return layerId;
    }

    public final boolean isSelectable() {
        return selectable;
    }

    public final boolean isGlyph() {
        return glyph;
    }

    public final Class<? extends LayerDecorator> getDecorator() {
        return decorator;
    }

    public final int getZOrder() {
        return zOrder;
    }

    public final float getFillOpacity() {
        return fillOpacity;
    }

    public final float getStrokeOpacity() {
        return strokeOpacity;
    }

    public final Integer getFillWidth() {
        return fillWidth;
    }

    public final Integer getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * The max denominator acts as the lower scale bound and the min denominator as the upper one.
     * With max 1000 and min 50000, a scale of 500 gives true, 20000 gives false and 60000 gives
     * true.
     */
    public final boolean isGeneralized(float scale) {
        return isMaxGeneralized(scale) || isMinGeneralized(scale);
    }

    @Override
    public final int hashCode() {
        return uniqueId;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof StyledLayer) {
            final StyledLayer another = (StyledLayer) o;
            return another.uniqueId == uniqueId;
        } else {
            return false;
        }

    }

    final void setMinScaleDenominator(Integer minScaleDenominator) {
        this.minScaleDenominator = minScaleDenominator;
    }

    final void setMaxScaleDenominator(Integer maxScaleDenominator) {
        this.maxScaleDenominator = maxScaleDenominator;
    }

    final void setMinScaleLabelDenominator(int minScaleLabelDenominator) {
        this.minScaleLabelDenominator = minScaleLabelDenominator;
    }

    final void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        // Giving a colour makes it fully opaque, so an opacity has to be set after the colour to
        // take effect.
        fillOpacity = 1f;
    }

    final void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        strokeOpacity = 1f;
    }

    final void setLayerId(int layerId) {
        this.layerId = layerId;

        // Each call builds a new manager. A `GeometryLayer` attached to an earlier V1 manager is
        // dropped and has to be set again.
        if (StyledLayersInfo.shouldUseNewGeometriesModelFor(layerId)) {
            geometriesManager = new LayerGeometriesManagerV2(layerId);
        } else {
            geometriesManager = new LayerGeometriesManagerV1(layerId);
        }
    }

    final void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    final void setGlyph(boolean glyph) {
        this.glyph = glyph;
    }

    final void setDecorator(Class<? extends LayerDecorator> decorator) {
        this.decorator = decorator;
    }

    final void setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    final void setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    final void setFillWidth(Integer fillWidth) {
        this.fillWidth = fillWidth;
    }

    final void setStrokeWidth(Integer strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    private final boolean isMaxGeneralized(float scale) {
        return getMaxScaleDenominator() != null && scale < getMaxScaleDenominator();
    }

    private final boolean isMinGeneralized(float scale) {
        return getMinScaleDenominator() != null && scale > getMinScaleDenominator();
    }

    public void setGeometryLayer(GeometryLayer geometryLayer) {
        // Only the V1 manager takes a `GeometryLayer`. With any other manager, or before
        // `setLayerId`, this call does nothing.
        if (geometriesManager instanceof LayerGeometriesManagerV1) {
            ((LayerGeometriesManagerV1) geometriesManager).setGeometryLayer(geometryLayer);
        }
    }
}
