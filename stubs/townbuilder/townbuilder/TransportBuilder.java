/*
 * Part of the towns server stand-in (see TownBuilder): writes a town's public transport, the
 * records transport, stop, line and transfer of its description, into the database (transport
 * types, routes, station place names, RouteStation geoobjects) and into the folder transport/ in
 * the layout that ru.pellatec.publicroute.TransportNetwork states. The way between two stops of a
 * line becomes a "route" shape for GeometryWriter (the routes layer), of id route id * 100 + the
 * later stop's index.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class TransportBuilder {

    private TransportBuilder() {
    }

    /**
     * Takes the transport records out of the list and writes them.
     */
    static void write(Connection db, List<String[]> records, File folder) throws IOException, SQLException {
        Map<String, String[]> stops = new HashMap<>();
        List<String[]> lines = new ArrayList<>();
        List<String[]> transfers = new ArrayList<>();
        List<String[]> shapes = new ArrayList<>();
        for (Iterator<String[]> it = records.iterator(); it.hasNext(); ) {
            String[] r = it.next();
            switch (r[0]) {
                case "transport":
                    TownBuilder.insert(db, "transport_type (id, key)", r[1], r[2]);
                    break;
                case "stop":
                    stops.put(r[1], r);
                    TownBuilder.insert(db, "geoobject (id, dtype, x, y)", r[1], "RouteStation", r[2], r[3]);
                    for (int i = 0; i < TownBuilder.LOCALES.length; i++) {
                        TownBuilder.insert(db, "station_place_i18n (station_place_id, locale, name)",
                                r[1], TownBuilder.LOCALES[i], r[4 + i]);
                    }
                    break;
                case "line":
                    lines.add(r);
                    TownBuilder.insert(db, "route (id, transport_type_id, name)", r[1], r[2], r[3]);
                    break;
                case "transfer":
                    transfers.add(r);
                    break;
                default:
                    continue;
            }
            it.remove();
        }
        if (stops.isEmpty()) {
            return;
        }

        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "network.bin")))) {
            out.writeInt(stops.size());
            for (String[] stop : stops.values()) {
                out.writeLong(Long.parseLong(stop[1]));
                point(out, stop);
            }
            out.writeInt(lines.size());
            for (String[] line : lines) {
                List<String> ids = Arrays.asList(line[4].split(" +"));
                String[] minutes = line[5].split(" +");
                out.writeLong(Long.parseLong(line[1]));
                out.writeInt(Integer.parseInt(line[2]));
                out.writeInt(ids.size());
                for (int i = 0; i < ids.size(); i++) {
                    long geometry = i == 0 ? 0 : Long.parseLong(line[1]) * 100 + i;
                    out.writeLong(Long.parseLong(ids.get(i)));
                    out.writeInt(i == 0 ? 0 : Integer.parseInt(minutes[i - 1]) * 60);
                    out.writeLong(geometry);
                    out.writeInt(i == 0 ? 0 : 2);
                    if (i > 0) {
                        String[] from = stops.get(ids.get(i - 1)), to = stops.get(ids.get(i));
                        point(out, from);
                        point(out, to);
                        shapes.add(new String[] {"shape", Long.toString(geometry), "route",
                                from[2] + " " + from[3] + ", " + to[2] + " " + to[3]});
                    }
                }
            }
            out.writeInt(transfers.size());
            for (String[] transfer : transfers) {
                out.writeLong(Long.parseLong(transfer[1]));
                out.writeLong(Long.parseLong(transfer[2]));
                out.writeInt(Integer.parseInt(transfer[3]) * 60);
            }
        }
        records.addAll(shapes);
    }

    private static void point(DataOutputStream out, String[] stop) throws IOException {
        out.writeDouble(Double.parseDouble(stop[2]));
        out.writeDouble(Double.parseDouble(stop[3]));
    }
}
