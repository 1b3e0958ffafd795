package ru.pellatec.publicroute;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pellatec.route.TransportRoute;
import ru.pellatec.route.TransportRoutePath;
import ru.pellatec.system.Location;

/**
 * A town's public transport network, read from the file network.bin of its transport folder.
 * The layout, big-endian as DataOutputStream writes it; coordinates are absolute EPSG:3395 metres:
 * <pre>
 * int  stop count, then each stop (a station place): long id, double x, double y
 * int  line count, then each line:
 *      long route id, int transport type id, int stop count, then each stop in line order:
 *      long station place id, int seconds from the previous stop, long the global id of the
 *      way's geometry in the routes layer, int node count, then the nodes (double x, double y) of
 *      the way from the previous stop, both stops included; the first stop has 0 seconds, the
 *      geometry id 0 and no nodes
 * int  transfer count, then each transfer: long station place id, long station place id,
 *      int walking seconds, either way
 * </pre>
 * A line runs both ways.
 */
public class TransportNetwork {

	public static final String FILE_NAME = "network.bin";

	static class Line {
		final long id;
		final int type;
		final long[] stops;
		final int[] seconds;
		final long[] geometries;
		final List<List<Location>> ways;

		Line(long id, int type, int count) {
			this.id = id;
			this.type = type;
			stops = new long[count];
			seconds = new int[count];
			geometries = new long[count];
			ways = new ArrayList<>(count);
		}

		int indexOf(long stop) {
			for (int i = 0; i < stops.length; i++) if (stops[i] == stop) return i;
			return -1;
		}
	}

	final Map<Long, Location> stops = new LinkedHashMap<>();
	final List<Line> lines = new ArrayList<>();
	final Map<Long, Map<Long, Integer>> transfers = new HashMap<>();

	public static TransportNetwork read(File folder) throws IOException {
		TransportNetwork network = new TransportNetwork();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(new File(folder, FILE_NAME))))) {
			for (int n = in.readInt(); n > 0; n--) network.stops.put(in.readLong(), point(in));
			for (int n = in.readInt(); n > 0; n--) {
				Line line = new Line(in.readLong(), in.readInt(), in.readInt());
				for (int i = 0; i < line.stops.length; i++) {
					line.stops[i] = in.readLong();
					line.seconds[i] = in.readInt();
					line.geometries[i] = in.readLong();
					List<Location> way = new ArrayList<>();
					for (int k = in.readInt(); k > 0; k--) way.add(point(in));
					line.ways.add(way);
				}
				network.lines.add(line);
			}
			for (int n = in.readInt(); n > 0; n--) {
				long a = in.readLong(), b = in.readLong();
				int seconds = in.readInt();
				network.transfersFrom(a).put(b, seconds);
				network.transfersFrom(b).put(a, seconds);
			}
		}
		return network;
	}

	/**
	 * The line as RoutesDecorator draws it, the ways between its stops; null for an unknown line.
	 */
	public TransportRoute transportRoute(long lineId) {
		for (Line line : lines) {
			if (line.id != lineId) continue;
			List<Long> ways = new ArrayList<>();
			for (int i = 1; i < line.geometries.length; i++) ways.add(line.geometries[i]);
			return new TransportRoute(Collections.singletonList(new TransportRoutePath(ways)));
		}
		return null;
	}

	Map<Long, Integer> transfersFrom(long stop) {
		Map<Long, Integer> to = transfers.get(stop);
		if (to == null) transfers.put(stop, to = new HashMap<>());
		return to;
	}

	private static Location point(DataInputStream in) throws IOException {
		return new Location(in.readDouble(), in.readDouble());
	}
}
