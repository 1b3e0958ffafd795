package ru.pellatec.impl.style.impl;

import android.graphics.Paint;

/**
 * A paint that remembers the geometry type it was last set up for.
 */
public class PaintWithGeometryType {
    private final Paint paint;
    /**
     * No geometry has this type, so the first geometry always sets the paint up.
     */
    private byte type = -1;

    public PaintWithGeometryType(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }
}
