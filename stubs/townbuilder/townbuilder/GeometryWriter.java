/*
 * Writes the map of a town for TownBuilder: gis.geometry.bin in the layout that
 * ru.pellatec.spatial.geometry.GeometryLoader reads, and the geoobject_geometry rows that tie
 * buildings and streets to their geometries (a geometry's id is its geoobject's). Buildings are
 * squares around their points, a street is a line beside the points of its buildings, the ground
 * covers everything; "shape" records add parks, water, railways and points. Map coordinates are
 * the description's, less the town's offset.
 */
package townbuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class GeometryWriter {
    static final int GROUND = 1;
    static final int BUILDINGS = 13;
    static final int STREETS = 15;
    /** Shape kinds, with the layer and the geometry type (0 point, 2 line, 3 polygon) of each. */
    private static final List<String> KINDS = Arrays.asList("park", "water", "railway", "point");
    private static final int[] KIND_LAYERS = {2, 3, 16, 20};
    private static final short[] KIND_TYPES = {3, 3, 2, 0};
    private static final float HALF_BUILDING = 12;
    private static final float STREET_SHIFT = 30;
    private static final float STREET_END = 40;
    private static final float GROUND_MARGIN = 150;

    private final Map<Integer, List<Object[]>> layers = new TreeMap<>();
    private final float[] extent = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

    private GeometryWriter() {
    }

    static void write(File folder, List<String[]> records, Connection db) throws IOException, SQLException {
        new GeometryWriter().writeTown(folder, records, db);
    }

    private void writeTown(File folder, List<String[]> records, Connection db) throws IOException, SQLException {
        float[] offset = {Float.parseFloat(records.get(0)[6]), Float.parseFloat(records.get(0)[7])};
        Map<String, String> streetNames = new LinkedHashMap<>();
        Map<String, List<float[]>> streetPoints = new LinkedHashMap<>();
        for (String[] r : records) {
            if (r[0].equals("street")) {
                streetNames.put(r[1], r[2]);
                streetPoints.put(r[1], new ArrayList<float[]>());
            } else if (r[0].equals("building")) {
                float x = Float.parseFloat(r[4]) - offset[0];
                float y = Float.parseFloat(r[5]) - offset[1];
                streetPoints.get(r[2]).add(new float[] {x, y});
                float h = HALF_BUILDING;
                add(BUILDINGS, r[1], null, (short) 3, x - h, y - h, x + h, y - h, x + h, y + h, x - h, y + h);
                TownBuilder.insert(db, "geoobject_geometry (geoobject_id, geometry_id)", r[1], r[1]);
            } else if (r[0].equals("shape")) {
                String[] numbers = r[3].split("[ ,]+");
                float[] coordinates = new float[numbers.length];
                for (int i = 0; i < numbers.length; i++) {
                    coordinates[i] = Float.parseFloat(numbers[i]) - offset[i % 2];
                }
                int kind = KINDS.indexOf(r[2]);
                add(KIND_LAYERS[kind], r[1], null, KIND_TYPES[kind], coordinates);
            }
        }

        for (Map.Entry<String, List<float[]>> street : streetPoints.entrySet()) {
            if (!street.getValue().isEmpty()) {
                add(STREETS, street.getKey(), streetNames.get(street.getKey()), (short) 2, streetLine(street.getValue()));
                TownBuilder.insert(db, "geoobject_geometry (geoobject_id, geometry_id)", street.getKey(), street.getKey());
            }
        }

        float m = GROUND_MARGIN;
        add(GROUND, "0", null, (short) 3, extent[0] - m, extent[1] - m, extent[2] + m, extent[1] - m,
                extent[2] + m, extent[3] + m, extent[0] - m, extent[3] + m);
        writeFile(new File(folder, "gis.geometry.bin"));
    }

    /**
     * Through the points in order along their longer span, shifted aside by STREET_SHIFT and
     * drawn on by STREET_END at both ends.
     */
    private static float[] streetLine(List<float[]> points) {
        float[] first = points.get(0);
        float[] span = {0, 0};
        for (float[] p : points) {
            span[0] = Math.max(span[0], Math.abs(p[0] - first[0]));
            span[1] = Math.max(span[1], Math.abs(p[1] - first[1]));
        }
        final int along = span[0] >= span[1] ? 0 : 1;
        points.sort(Comparator.comparingDouble(p -> p[along]));
        int n = points.size();
        float[] line = new float[2 * n + 4];
        for (int i = 0; i < n; i++) {
            line[2 * i + 2] = points.get(i)[0];
            line[2 * i + 3] = points.get(i)[1];
        }
        line[0] = line[2];
        line[1] = line[3];
        line[2 * n + 2] = line[2 * n];
        line[2 * n + 3] = line[2 * n + 1];
        line[along] -= STREET_END;
        line[2 * n + 2 + along] += STREET_END;
        for (int i = 1 - along; i < line.length; i += 2) {
            line[i] -= STREET_SHIFT;
        }
        return line;
    }

    private void add(int layer, String id, String label, short type, float... coordinates) {
        if (!layers.containsKey(layer)) {
            layers.put(layer, new ArrayList<Object[]>());
        }
        layers.get(layer).add(new Object[] {Long.parseLong(id), label, type, coordinates});
        for (int i = 0; i < coordinates.length; i++) {
            extent[i % 2] = Math.min(extent[i % 2], coordinates[i]);
            extent[2 + i % 2] = Math.max(extent[2 + i % 2], coordinates[i]);
        }
    }

    /**
     * Big-endian: the layer count; per layer its id and geometry count; per geometry its id, its
     * label (NUL for none), a width, the short type and a point's x, y or the point count and the
     * points of a line or a polygon's ring.
     */
    private void writeFile(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(layers.size());
            for (Map.Entry<Integer, List<Object[]>> layer : layers.entrySet()) {
                out.writeInt(layer.getKey());
                out.writeInt(layer.getValue().size());
                for (Object[] g : layer.getValue()) {
                    out.writeLong((Long) g[0]);
                    out.writeUTF(g[1] == null ? "\u0000" : (String) g[1]);
                    out.writeFloat(0);
                    short type = (Short) g[2];
                    float[] coordinates = (float[]) g[3];
                    out.writeShort(type);
                    if (type != 0) {
                        out.writeShort(coordinates.length / 2);
                    }
                    for (float c : coordinates) {
                        out.writeFloat(c);
                    }
                }
            }
        }
    }
}
