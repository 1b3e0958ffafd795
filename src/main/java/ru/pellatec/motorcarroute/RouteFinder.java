package ru.pellatec.motorcarroute;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import ru.pellatec.impl.GeometryToolkit;
import ru.pellatec.impl.PointD;
import ru.pellatec.route.Route;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.Location;

/**
 * Finds car routes on the chosen town's road graph, the file graph.bin in
 * Configuration.getChosenTownMotorcarRouteFilesFolder(). Its layout (DataInput, big-endian):
 * <pre>
 * int n, then n nodes:  double x, double y               (absolute EPSG:3395)
 * int m, then m edges:  int from, int to                  (node indices)
 *                       byte type                         (13: a roundabout)
 *                       boolean oneWay                    (then passable from "from" to "to" only)
 * </pre>
 * The route runs between the graph points nearest to its ends, along the shortest way.
 */
public class RouteFinder {

	static final String GRAPH_FILE = "graph.bin";
	private static final int RING_TYPE = 13;

	private static File loadedFile;
	private static PointD[] points;
	private static int[] from;
	private static int[] to;
	private static int[] type;
	private static boolean[] oneWay;
	private static boolean[] branching;

	/**
	 * Adds the found routes, best first, to routes; none when an end has no location or no road
	 * joins the ends.
	 */
	public void findRoute(RouteConditions conditions, List<Route> routes) {
		Location start = new Location();
		Location finish = new Location();
		if (!conditions.getStart().getLocationEPSG3395(start) || !conditions.getFinish().getLocationEPSG3395(finish))
			return;
		try {
			load(new File(Configuration.getChosenTownMotorcarRouteFilesFolder(), GRAPH_FILE));
		} catch (IOException e) {
			Log.e("4geo", "road graph unreadable", e);
			return;
		}
		int n = points.length;
		int startEdge = nearestEdge(start.asPointD());
		int finishEdge = nearestEdge(finish.asPointD());
		PointD[] at = Arrays.copyOf(points, n + 2);
		at[n] = nearestPoint(startEdge, start.asPointD());
		at[n + 1] = nearestPoint(finishEdge, finish.asPointD());

		List<List<int[]>> links = new ArrayList<>();
		for (int i = 0; i < n + 2; i++) links.add(new ArrayList<int[]>());
		for (int e = 0; e < from.length; e++) {
			link(links, from[e], to[e], e);
			if (!oneWay[e]) link(links, to[e], from[e], e);
		}
		link(links, n, to[startEdge], startEdge);
		if (!oneWay[startEdge]) link(links, n, from[startEdge], startEdge);
		link(links, from[finishEdge], n + 1, finishEdge);
		if (!oneWay[finishEdge]) link(links, to[finishEdge], n + 1, finishEdge);
		if (startEdge == finishEdge && (!oneWay[startEdge]
				|| distanceAlong(startEdge, at[n]) <= distanceAlong(startEdge, at[n + 1])))
			link(links, n, n + 1, startEdge);

		double[] distance = new double[n + 2];
		int[][] previous = new int[n + 2][];
		Arrays.fill(distance, Double.POSITIVE_INFINITY);
		distance[n] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<>(16, (a, b) -> Double.compare(a[0], b[0]));
		queue.add(new double[] { 0, n });
		while (!queue.isEmpty()) {
			double[] head = queue.poll();
			int node = (int) head[1];
			if (head[0] > distance[node]) continue;
			for (int[] link : links.get(node)) {
				double through = head[0] + GeometryToolkit.calculateSegmentLength(at[node], at[link[0]]);
				if (through < distance[link[0]]) {
					distance[link[0]] = through;
					previous[link[0]] = new int[] { node, link[1] };
					queue.add(new double[] { through, link[0] });
				}
			}
		}
		if (previous[n + 1] == null) return;

		List<Location> nodes = new ArrayList<>();
		List<RouteEdge> edges = new ArrayList<>();
		nodes.add(new Location(finish.x(), finish.y()));
		edges.add(new RouteEdge(1, 0, false));
		for (int node = n + 1; node != n; node = previous[node][0]) {
			nodes.add(0, new Location(at[node]));
			int edge = previous[node][1];
			edges.add(0, new RouteEdge(1, type[edge], node < n && branching[node]));
		}
		nodes.add(0, new Location(at[n]));
		nodes.add(0, new Location(start.x(), start.y()));
		edges.add(0, new RouteEdge(1, 0, false));
		for (int i = 1; i < edges.size() && edges.get(i).type == RING_TYPE; i++) edges.get(i).type = 0;
		for (int i = edges.size() - 2; i > 0 && edges.get(i).type == RING_TYPE; i--) edges.get(i).type = 0;
		routes.add(new MotorcarRoute(conditions.getStart(), conditions.getFinish(), nodes, edges));
	}

	private static void link(List<List<int[]>> links, int a, int b, int edge) {
		links.get(a).add(new int[] { b, edge });
	}

	private static int nearestEdge(PointD point) {
		int best = 0;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (int e = 0; e < from.length; e++) {
			double distance = GeometryToolkit.calculateSegmentLength(nearestPoint(e, point), point);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = e;
			}
		}
		return best;
	}

	private static PointD nearestPoint(int edge, PointD point) {
		return GeometryToolkit.determineNearestPointOnPolyline(Arrays.asList(points[from[edge]], points[to[edge]]),
				point).getNearestPoint();
	}

	private static double distanceAlong(int edge, PointD point) {
		return GeometryToolkit.calculateSegmentLength(points[from[edge]], point);
	}

	private static synchronized void load(File file) throws IOException {
		if (file.equals(loadedFile)) return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			points = new PointD[in.readInt()];
			for (int i = 0; i < points.length; i++) points[i] = new PointD(in.readDouble(), in.readDouble());
			int m = in.readInt();
			from = new int[m];
			to = new int[m];
			type = new int[m];
			oneWay = new boolean[m];
			List<Set<Integer>> neighbours = new ArrayList<>();
			for (int i = 0; i < points.length; i++) neighbours.add(new HashSet<Integer>());
			for (int e = 0; e < m; e++) {
				from[e] = in.readInt();
				to[e] = in.readInt();
				type[e] = in.readByte();
				oneWay[e] = in.readBoolean();
				neighbours.get(from[e]).add(to[e]);
				neighbours.get(to[e]).add(from[e]);
			}
			branching = new boolean[points.length];
			for (int i = 0; i < points.length; i++) branching[i] = neighbours.get(i).size() > 2;
		}
		loadedFile = file;
	}
}
