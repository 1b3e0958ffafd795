/*
 * Adds allocating helpers to Matrix. Every map overload returns a new object and leaves its
 * argument untouched, so shared points and rects can be mapped directly.
 */
package ru.pellatec.view.impl.render;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.pellatec.impl.PointD;

/**
 * A Matrix that maps single points and rects into new objects.
 */
public class MatrixEx extends Matrix {

    public MatrixEx() {
        super();
    }

    public MatrixEx(Matrix src) {
        super(src);
    }

    public float[] map(float x, float y) {
        float[] point = {x, y};
        mapPoints(point);
        return point;
    }

    /**
     * The bounds of the mapped rect, sorted.
     */
    public RectF map(RectF rect) {
        RectF result = new RectF();
        mapRect(result, rect);
        return result;
    }

    public PointF map(PointF point) {
        float[] mapped = map(point.x, point.y);
        return new PointF(mapped[0], mapped[1]);
    }

    public PointD map(PointD point) {
        // PointD's coordinates are narrowed to float before mapping, so the result carries only
        // float precision.
        float[] mapped = map((float) point.x, (float) point.y);
        return new PointD(mapped[0], mapped[1]);
    }

    /**
     * The nine entries come in Matrix's row-major 3 by 3 order.
     */
    public float[] values() {
        float[] values = new float[9];
        getValues(values);
        return values;
    }
}
