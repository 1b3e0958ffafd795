package ru.pellatec.spatial.geometry;

import ru.pellatec.stream.Path;

/**
 * The data of one geometry of a binary layer, filled by GeometryLayer.reuse.
 */
public class BinGeometry {
    long id;
    long layerId;
    byte type;
    Path path;
    float width;
    String label;
}
