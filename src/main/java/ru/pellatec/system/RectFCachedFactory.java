/*
 * Hands out pooled RectF objects. Each rectF call fills the next one and allocates only when the
 * pool runs out, and reuseAll rewinds so that later calls overwrite earlier results. A returned
 * RectF stays valid only until reuseAll is called.
 */
package ru.pellatec.system;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class RectFCachedFactory {

    private final List<RectF> cached;
    private int index;

    public RectFCachedFactory(final int capacity) {
        cached = new ArrayList<>(capacity);
        index = -1;
    }

    public void reuseAll() {
        index = -1;
    }

    public RectF rectF(final float left, final float top, final float right, final float bottom) {
        index++;
        if (index >= cached.size()) {
            cached.add(new RectF());
        }
        if (index < cached.size()) {
            final RectF res = cached.get(index);
            res.set(left, top, right, bottom);
            return res;
        } else {
            throw new IllegalStateException("Index out of range");
        }
    }
}
