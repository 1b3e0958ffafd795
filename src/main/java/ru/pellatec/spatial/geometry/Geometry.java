package ru.pellatec.spatial.geometry;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.pellatec.stream.Path;

/**
 * A reusable geometry of some layer. It is drawn in world coordinates through the canvas matrix;
 * labels are projected with given matrix values onto an untransformed canvas.
 */
public class Geometry {

    /**
     * Where the current data comes from.
     */
    public enum Mode {
        BIN
    }

    private final BinGeometry binGeometry = new BinGeometry();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * BIN is the only source, so there is nothing to switch.
     */
    public void switchTo(Mode mode) {
    }

    public BinGeometry getBinGeometry() {
        return binGeometry;
    }

    public long getId() {
        return binGeometry.id;
    }

    public long getLayerId() {
        return binGeometry.layerId;
    }

    public byte getType() {
        return binGeometry.type;
    }

    public Path getPath() {
        return binGeometry.path;
    }

    public float getWidth() {
        return binGeometry.width;
    }

    public String getLabel() {
        return binGeometry.label;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (binGeometry.path != null) {
            canvas.drawPath(binGeometry.path.androidPath(), paint);
        }
    }

    public void drawLabel(Canvas canvas, Paint paint, float[] matrixValues) {
        if (hasLabel()) {
            canvas.drawText(binGeometry.label, labelX(matrixValues), labelY(matrixValues), paint);
        }
    }

    /**
     * Screen bounds of the label drawn by drawLabel; empty when there is no label.
     */
    public void labelBounds(Canvas canvas, Paint paint, float[] matrixValues, Rect out) {
        if (!hasLabel()) {
            out.setEmpty();
            return;
        }
        float width = paint.measureText(binGeometry.label);
        paint.getFontMetrics(fontMetrics);
        float x = labelX(matrixValues);
        float y = labelY(matrixValues);
        float left;
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            left = x - width / 2;
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            left = x - width;
        } else {
            left = x;
        }
        out.set((int) Math.floor(left), (int) Math.floor(y + fontMetrics.ascent),
                (int) Math.ceil(left + width), (int) Math.ceil(y + fontMetrics.descent));
    }

    private boolean hasLabel() {
        return binGeometry.path != null && binGeometry.label != null && binGeometry.label.length() > 0;
    }

    private float labelX(float[] m) {
        return m[0] * binGeometry.path.centerX() + m[1] * binGeometry.path.centerY() + m[2];
    }

    private float labelY(float[] m) {
        return m[3] * binGeometry.path.centerX() + m[4] * binGeometry.path.centerY() + m[5];
    }
}
