/*
 * Keeps a reusable list of Rect objects. add fills the next pooled Rect instead of allocating a
 * new one, and clear empties the visible list but keeps the pool, which grows to the largest count
 * added between clears. Rects taken from list() are overwritten by add calls after the next clear,
 * so callers must not hold them across cycles.
 */
package ru.pellatec.system;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class RectCachedList {

    private final List<Rect> cached;
    private final List<Rect> target;
    private int index;

    public RectCachedList(final int capacity) {
        cached = new ArrayList<>(capacity);
        target = new ArrayList<>(capacity);
        index = -1;
    }

    public void clear() {
        target.clear();
        index = -1;
    }

    public void add(final int left, final int top, final int right, final int bottom) {
        target.add(cachedRect(left, top, right, bottom));
    }

    public int size() {
        return target.size();
    }

    public List<Rect> list() {
        return target;
    }

    private Rect cachedRect(final int left, final int top, final int right, final int bottom) {
        index++;
        if (index >= cached.size()) {
            cached.add(new Rect());
        }
        if (index < cached.size()) {
            final Rect res = cached.get(index);
            res.set(left, top, right, bottom);
            return res;
        } else {
            throw new IllegalStateException("Index out of range");
        }
    }
}
