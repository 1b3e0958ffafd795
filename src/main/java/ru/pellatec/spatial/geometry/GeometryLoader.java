package ru.pellatec.spatial.geometry;

import android.graphics.RectF;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pellatec.impl.style.Map;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.rtree.BinRTree;
import ru.pellatec.stream.BinaryDataStream;
import ru.pellatec.stream.PathWithType;

/**
 * Reads gis.geometry.bin, gives each layer to the styles of its layer id and indexes its
 * geometries in BinRTree.
 * <p>
 * Layout (big-endian, see BinaryDataStream): int layer count; per layer an int layer id and an
 * int geometry count; per geometry a long global id, a UTF label (NUL for none), a float width
 * and the geometry with its short type. Coordinates are relative to WorldOffset.
 * The spatial index is built from the geometry bounds, so the tree file is not read.
 */
public class GeometryLoader {

    public GeometryLoader(File geometryBin, File treeBin, Map map) throws IOException {
        BinaryDataStream stream = new BinaryDataStream(new BufferedInputStream(new FileInputStream(geometryBin)));
        try {
            int layerCount = stream.rawReadInt();
            for (int l = 0; l < layerCount; l++) {
                GeometryLayer layer = readLayer(stream);
                for (StyledLayer style : map.getLayerStyles(layer.getLayerId())) {
                    style.setGeometryLayer(layer);
                }
            }
        } finally {
            stream.close();
        }
    }

    private GeometryLayer readLayer(BinaryDataStream stream) throws IOException {
        int layerId = stream.rawReadInt();
        int count = stream.rawReadInt();
        if (count < 0) {
            throw new IOException("Invalid geometry count: " + count);
        }
        long[] ids = new long[count];
        byte[] types = new byte[count];
        ru.pellatec.stream.Path[] paths = new ru.pellatec.stream.Path[count];
        float[] widths = new float[count];
        String[] labels = new String[count];
        float[] bounds = new float[count * 4];
        RectF rect = new RectF();
        for (int i = 0; i < count; i++) {
            ids[i] = stream.rawReadLong();
            labels[i] = stream.readUTF();
            widths[i] = stream.rawReadFloat();
            PathWithType pathWithType;
            try {
                pathWithType = stream.readJTSGeometryWithType();
            } catch (IllegalStateException e) {
                throw new IOException("Geometry " + ids[i] + " of layer " + layerId + ": " + e.getMessage());
            }
            types[i] = pathWithType.getType();
            paths[i] = pathWithType.getPath();
            paths[i].androidPath().computeBounds(rect, true);
            bounds[i * 4] = rect.left;
            bounds[i * 4 + 1] = rect.top;
            bounds[i * 4 + 2] = rect.right;
            bounds[i * 4 + 3] = rect.bottom;
        }
        BinRTree.put(layerId, bounds);
        return new GeometryLayer(layerId, ids, types, paths, widths, labels);
    }
}
