package townbuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the town's road graph, from its "road" records, into routing_motorcar/graph.bin in the
 * layout that ru.pellatec.motorcarroute.RouteFinder states and reads.
 */
final class MotorcarRoutingWriter {

    private static final int RING_TYPE = 13;

    private MotorcarRoutingWriter() {
    }

    static void write(List<String[]> records, File townFolder) throws IOException {
        Map<String, Integer> nodes = new LinkedHashMap<>();
        List<int[]> edges = new ArrayList<>();
        for (String[] r : records) {
            if (!r[0].equals("road")) {
                continue;
            }

            String[] points = r[2].split(" *, *");
            for (int i = 1; i < points.length; i++) {
                edges.add(new int[] {node(nodes, points[i - 1]), node(nodes, points[i]),
                        r[1].equals("ring") ? RING_TYPE : 0, r[1].equals("two") ? 0 : 1});
            }
        }

        File folder = new File(townFolder, "routing_motorcar");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "graph.bin")))) {
            out.writeInt(nodes.size());
            for (String point : nodes.keySet()) {
                for (String coordinate : point.split(" +")) {
                    out.writeDouble(Double.parseDouble(coordinate));
                }
            }

            out.writeInt(edges.size());
            for (int[] edge : edges) {
                out.writeInt(edge[0]);
                out.writeInt(edge[1]);
                out.writeByte(edge[2]);
                out.writeBoolean(edge[3] == 1);
            }
        }
    }

    private static int node(Map<String, Integer> nodes, String point) {
        Integer id = nodes.get(point);
        if (id == null) {
            id = nodes.size();
            nodes.put(point, id);
        }

        return id;
    }
}
