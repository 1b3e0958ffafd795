package ru.pellatec.rtree;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Spatial index of the geometries of each layer: which geometry indices have bounds that meet a
 * window. Entries are kept sorted by their left edge, so a query stops at the first entry that
 * starts right of the window.
 */
public final class BinRTree {

    private static final HashMap<Integer, LayerIndex> layers = new HashMap<Integer, LayerIndex>();
    private static final int[] EMPTY = new int[0];

    private BinRTree() {
    }

    public static synchronized void clear() {
        layers.clear();
    }

    /**
     * @param bounds left, top, right, bottom of each geometry in index order (top is the smaller
     *               y)
     */
    public static synchronized void put(int layerId, float[] bounds) {
        layers.put(layerId, new LayerIndex(bounds));
    }

    /**
     * The smallest rect, in whole units, that holds the geometries of every layer; empty when
     * there are none.
     */
    public static synchronized Rect getExtent() {
        RectF extent = null;
        for (LayerIndex index : layers.values()) {
            for (int i = 0; i < index.order.length; i++) {
                if (extent == null) {
                    extent = new RectF(index.left[i], index.top[i], index.right[i], index.bottom[i]);
                }
                extent.set(Math.min(extent.left, index.left[i]), Math.min(extent.top, index.top[i]),
                        Math.max(extent.right, index.right[i]), Math.max(extent.bottom, index.bottom[i]));
            }
        }
        Rect result = new Rect();
        if (extent != null) {
            extent.roundOut(result);
        }
        return result;
    }

    /**
     * Indices, ascending, of the geometries of the layer whose bounds meet the window; edges
     * touching count. Never null.
     */
    public static int[] query(int layerId, int lowX, int lowY, int highX, int highY) {
        LayerIndex index;
        synchronized (BinRTree.class) {
            index = layers.get(layerId);
        }
        if (index == null) {
            return EMPTY;
        }
        return index.query(lowX, lowY, highX, highY);
    }

    private static final class LayerIndex {
        private final int[] order;
        private final float[] left;
        private final float[] top;
        private final float[] right;
        private final float[] bottom;

        LayerIndex(final float[] bounds) {
            int count = bounds.length / 4;
            Integer[] sorted = new Integer[count];
            for (int i = 0; i < count; i++) {
                sorted[i] = i;
            }
            Arrays.sort(sorted, new java.util.Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(bounds[a * 4], bounds[b * 4]);
                }
            });
            order = new int[count];
            left = new float[count];
            top = new float[count];
            right = new float[count];
            bottom = new float[count];
            for (int i = 0; i < count; i++) {
                int g = sorted[i];
                order[i] = g;
                left[i] = bounds[g * 4];
                top[i] = bounds[g * 4 + 1];
                right[i] = bounds[g * 4 + 2];
                bottom[i] = bounds[g * 4 + 3];
            }
        }

        int[] query(int lowX, int lowY, int highX, int highY) {
            int[] found = new int[16];
            int size = 0;
            for (int i = 0; i < order.length && left[i] <= highX; i++) {
                if (right[i] >= lowX && top[i] <= highY && bottom[i] >= lowY) {
                    if (size == found.length) {
                        found = Arrays.copyOf(found, size * 2);
                    }
                    found[size++] = order[i];
                }
            }
            int[] result = Arrays.copyOf(found, size);
            Arrays.sort(result);
            return result;
        }
    }
}
