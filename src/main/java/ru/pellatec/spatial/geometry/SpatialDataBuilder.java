package ru.pellatec.spatial.geometry;

import ru.pellatec.rtree.BinRTree;

/**
 * Clears the spatial data of the previous town before a new one is loaded.
 */
public final class SpatialDataBuilder {

    private SpatialDataBuilder() {
    }

    public static void reset() {
        BinRTree.clear();
    }
}
