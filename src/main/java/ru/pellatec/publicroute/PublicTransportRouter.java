package ru.pellatec.publicroute;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.publicroute.answer.RouteByType;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.publicroute.answer.RoutingAnswerAbstractPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransferPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransportPath;
import ru.pellatec.publicroute.answer.RoutingAnswerWalkPath;
import ru.pellatec.route.Route;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.Location;

/**
 * Finds public transport answers over the chosen town's TransportNetwork: a walk to a stop, one
 * or more rides with a change (at the same stop or by a transfer) between them, a walk on. For
 * each sequence of lines the fastest answer is kept; the answers come fastest first.
 */
public class PublicTransportRouter {

	static final double WALK_METRES_PER_SECOND = 1.25;
	static final double MAX_WALK_METRES = 1000;
	/** Waiting for the next line at a change. */
	static final int CHANGE_SECONDS = 120;
	static final int MAX_RIDES = 3;
	static final int MAX_ANSWERS = 5;

	private TransportNetwork network;
	private RouteConditions conditions;
	private Location finish;
	private final Map<List<Long>, RoutingAnswer> fastest = new HashMap<>();

	/**
	 * Adds the answers to routes; none when an end has no location, the town has no network or no
	 * line joins stops within walking reach of both ends.
	 */
	public void findRoutes(RouteConditions conditions, List<Route> routes) {
		Location start = new Location();
		finish = new Location();
		if (!conditions.getStart().getLocationEPSG3395(start) || !conditions.getFinish().getLocationEPSG3395(finish))
			return;
		try {
			network = TransportNetwork.read(Configuration.getChosenTownPublicTransportRouteFilesFolder());
		} catch (IOException e) {
			Log.e("4geo", "no public transport network: " + e);
			return;
		}
		this.conditions = conditions;
		fastest.clear();
		for (Map.Entry<Long, Location> stop : network.stops.entrySet()) {
			double metres = distance(start, stop.getValue());
			if (metres > MAX_WALK_METRES) continue;
			List<RoutingAnswerAbstractPath> paths = new ArrayList<>();
			paths.add(new RoutingAnswerWalkPath(Arrays.asList(start, stop.getValue()), stop.getKey()));
			ride(stop.getKey(), walkSeconds(metres), paths, new ArrayList<Long>());
		}
		List<RoutingAnswer> answers = new ArrayList<>(fastest.values());
		Collections.sort(answers, new Comparator<RoutingAnswer>() {
			@Override
			public int compare(RoutingAnswer a, RoutingAnswer b) {
				return Long.compare(a.getTimeInSec(), b.getTimeInSec());
			}
		});
		routes.addAll(answers.subList(0, Math.min(MAX_ANSWERS, answers.size())));
	}

	/**
	 * Boards each line not yet taken at the stop, either way, and gets off at each later stop.
	 */
	private void ride(long from, long time, List<RoutingAnswerAbstractPath> paths, List<Long> lines) {
		for (TransportNetwork.Line line : network.lines) {
			int board = line.indexOf(from);
			if (board < 0 || lines.contains(line.id)) continue;
			List<Long> taken = new ArrayList<>(lines);
			taken.add(line.id);
			RouteByType routes = new RouteByType(line.type, Collections.singletonList(line.id));
			for (int step = -1; step <= 1; step += 2) {
				List<Location> nodes = new ArrayList<>();
				nodes.add(network.stops.get(from));
				long rideTime = time;
				for (int i = board + step; i >= 0 && i < line.stops.length; i += step) {
					int hop = step > 0 ? i : i + 1;
					rideTime += line.seconds[hop];
					List<Location> way = new ArrayList<>(line.ways.get(hop));
					if (step < 0) Collections.reverse(way);
					nodes.addAll(way.subList(1, way.size()));
					List<RoutingAnswerAbstractPath> withRide = new ArrayList<>(paths);
					withRide.add(new RoutingAnswerTransportPath(new ArrayList<>(nodes), Collections.singletonList(routes)));
					arrive(line.stops[i], rideTime, withRide, taken);
				}
			}
		}
	}

	/**
	 * Walks on to the finish when it is within reach, and changes to another line.
	 */
	private void arrive(long stop, long time, List<RoutingAnswerAbstractPath> paths, List<Long> lines) {
		Location at = network.stops.get(stop);
		double metres = distance(at, finish);
		if (metres <= MAX_WALK_METRES) {
			List<RoutingAnswerAbstractPath> whole = new ArrayList<>(paths);
			whole.add(new RoutingAnswerWalkPath(Arrays.asList(at, finish), 0));
			long total = time + walkSeconds(metres);
			RoutingAnswer known = fastest.get(lines);
			if (known == null || total < known.getTimeInSec())
				fastest.put(lines, new RoutingAnswer(conditions.getStart(), conditions.getFinish(), total, whole));
		}
		if (lines.size() == MAX_RIDES) return;
		change(stop, stop, time + CHANGE_SECONDS, paths, lines);
		for (Map.Entry<Long, Integer> transfer : network.transfersFrom(stop).entrySet())
			change(stop, transfer.getKey(), time + CHANGE_SECONDS + transfer.getValue(), paths, lines);
	}

	private void change(long from, long to, long time, List<RoutingAnswerAbstractPath> paths, List<Long> lines) {
		List<RoutingAnswerAbstractPath> withChange = new ArrayList<>(paths);
		withChange.add(new RoutingAnswerTransferPath(from == to ? Collections.singletonList(network.stops.get(from))
				: Arrays.asList(network.stops.get(from), network.stops.get(to))));
		ride(to, time, withChange, lines);
	}

	private static double distance(Location a, Location b) {
		return Math.hypot(a.x() - b.x(), a.y() - b.y());
	}

	private static long walkSeconds(double metres) {
		return Math.round(metres / WALK_METRES_PER_SECOND);
	}
}
