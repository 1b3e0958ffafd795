/*
 * A selection holding only geometry ids; the envelope, extra and name are always null.
 */
package ru.pellatec.view;

import android.graphics.Rect;

/**
 * A selection made only of geometry ids.
 */
public class SimpleMapSelection implements MapSelection {
    private final long[] ids;

    public SimpleMapSelection(long[] ids) {
        // Null becomes an empty array, so getSelectedIds and isEmpty never deal with null.
        this.ids = ids != null ? ids : new long[0];
    }

    @Override
    public Rect getEnvelope() {
        return null;
    }

    @Override
    public long[] getSelectedIds() {
        return ids;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return ids.length == 0;
    }
}
