package ru.pellatec.spatial.geometry;

import java.util.HashMap;

import ru.pellatec.stream.Path;

/**
 * The geometries of one layer of gis.geometry.bin, addressed by their index in the layer.
 */
public class GeometryLayer {
    private final int layerId;
    private final long[] ids;
    private final byte[] types;
    private final Path[] paths;
    private final float[] widths;
    private final String[] labels;
    private final HashMap<Long, Integer> indexById;

    GeometryLayer(int layerId, long[] ids, byte[] types, Path[] paths, float[] widths, String[] labels) {
        this.layerId = layerId;
        this.ids = ids;
        this.types = types;
        this.paths = paths;
        this.widths = widths;
        this.labels = labels;
        indexById = new HashMap<Long, Integer>(ids.length * 2);
        for (int i = 0; i < ids.length; i++) {
            indexById.put(ids[i], i);
        }
    }

    public int getLayerId() {
        return layerId;
    }

    public int size() {
        return ids.length;
    }

    public void reuse(BinGeometry geometry, int index) {
        geometry.id = ids[index];
        geometry.layerId = layerId;
        geometry.type = types[index];
        geometry.path = paths[index];
        geometry.width = widths[index];
        geometry.label = labels[index];
    }

    public long getIdOf(int index) {
        return ids[index];
    }

    /**
     * The index of the geometry with the given global id, or -1 when the layer does not hold it.
     */
    public long getIndexOf(long globalId) {
        Integer index = indexById.get(globalId);
        return index == null ? -1 : index;
    }
}
