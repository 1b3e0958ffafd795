/*
 * Turns a motorcar route into a list of manoeuvre tips. recognizeTips splits the edges into
 * consecutive runs that are either all ring edges or all non-ring edges, and passes each run to a
 * recognizer for its kind. On a non-ring run, each interior non-duplicate node is classified by
 * the angle between its neighbours, and only left or right turns that are not near repeats are
 * kept. A ring run yields one exit tip at its last node. The list is framed by a start tip and a
 * finish tip.
 */
package ru.pellatec.motorcarroute;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.GeometryToolkit;
import ru.pellatec.impl.LineSegment;
import ru.pellatec.system.Location;

public class TipRecognizer {
	/**
	 * Turn threshold in radians: a node whose angle is within 20 degrees of a straight line (pi)
	 * counts as straight.
	 */
	private static double MAXIMUM_UNNOTICED_ANGLE = Math.toRadians(20d);
	/**
	 * Edge type that marks ring edges; every other type is treated as the same non-ring kind.
	 */
	private static int RING_TYPE = 13;
	private static double MIN_DISTANCE_BETWEEN_SAME_TIPS_IN_METERS = 40;

	/**
	 * Distance cache. Each tip's distance is built from the previous generated node, so nodes must
	 * be generated in increasing index order across all parts. Each route starts it afresh.
	 */
	private int lastCalculatedNodeIndex = 0;
	private double lastCalculatedNodeDistance = 0;

	/**
	 * Edge lengths are summed as node counts. Each part's last node index is the running total
	 * through its final edge, and the next part starts on that same node. For example, edges of
	 * length 3, 4 and 2, with the middle one a ring, give parts over nodes 0–3, 3–7 (ring) and
	 * 7–9.
	 */
	public List<Tip> recognizeTips(MotorcarRoute route) {
		List<Tip> tips = new ArrayList<>();
		lastCalculatedNodeIndex = 0;
		lastCalculatedNodeDistance = 0;

		List<RouteEdge> edges = route.getEdges();
		List<Integer> duplicates = determineDuplicates(route.getNodes());

		int firstNode = 0;
		int lastNode = 0;
		int firstEdge = 0;
		int lastEdge = 0;
		int currentDistance = 0;

		for (RouteEdge edge : edges) {
			if (isMonotypeRoutePartEnds(edges, edge)) {
				lastNode = currentDistance + edge.length;
				lastEdge = edges.indexOf(edge);
				MonotypeRoutePart part = new MonotypeRoutePart(
						edge.type == RING_TYPE, firstNode, lastNode,
						firstEdge, lastEdge);

				List<Tip> tipsOnMonotypePart = recognizeTipsOnMonotypePart(
						route, part, duplicates);
				tips.addAll(tipsOnMonotypePart);

				firstEdge = lastEdge + 1;
				firstNode = lastNode;
			}

			currentDistance += edge.length;
		}

		/* Add first and last tips */
		tips.add(0, new Tip(Tip.Type.START_ENDPOINT, 0, 0));

		// The finish tip sits on the route's final node, whatever the edge lengths summed to.
		int nodesNumber = route.getNodes().size();
		lastNode = nodesNumber - 1;

		tips.add(new Tip(Tip.Type.FINISH_ENDPOINT, route
				.getDistanceToNodeInKilometers(lastNode), lastNode));

		return tips;
	}

	/**
	 * Collects each index i whose node equals node i-1, so a run of repeats keeps only its first
	 * node. For example, nodes A,B,B,B,C give [2,3].
	 */
	private List<Integer> determineDuplicates(List<Location> nodes) {
		List<Integer> duplicates = new ArrayList<>();

		for (int i = 1; i < nodes.size(); i++) {
			Location currentNode = nodes.get(i);
			Location prevNode = nodes.get(i - 1);

			if (currentNode.equals(prevNode)) {
				duplicates.add(i);
			}
		}

		return duplicates;
	}

	/**
	 * A part ends at the last edge or where ring-ness changes. All non-ring types fold to 0, so
	 * moving between two non-ring types does not split a part.
	 */
	private boolean isMonotypeRoutePartEnds(List<RouteEdge> edges,
			RouteEdge edge) {
		boolean partEnds = false;
		int edgePosition = edges.indexOf(edge);

		if (edgePosition == edges.size() - 1) {
			partEnds = true;
		} else {
			int nextEdgeType = edges.get(edgePosition + 1).type == RING_TYPE ? RING_TYPE : 0;
			int currentEdgeType = edge.type == RING_TYPE ? RING_TYPE : 0;
			partEnds = (nextEdgeType != currentEdgeType);
		}

		return partEnds;
	}

	public List<Tip> recognizeTipsOnMonotypePart(MotorcarRoute route,
			MonotypeRoutePart part, List<Integer> duplicates) {
		return part.isRing() ? recognizeTipsOnRingMonotypePart(route, part)
				: recognizeTipsOnNotRingMonotypePart(route, part, duplicates);
	}

	private List<Tip> recognizeTipsOnNotRingMonotypePart(MotorcarRoute route,
			MonotypeRoutePart part, List<Integer> duplicates) {
		List<Tip> result = new ArrayList<>();
		Tip prevTip = new Tip(Tip.Type.NONE, 0, 0);

		for (int i = part.getFirstNodeIndex() + 1; i <= part
				.getSecondNodeIndex() - 1; i++) {
			Tip curTip = generateTipByNode(route, i, duplicates);

			if (curTip != null) {
				if (filterTip(curTip, prevTip, route)) {
					result.add(curTip);
				}

				// The previous tip advances even when the current one is filtered out, so a
				// straight node also resets the same-type spacing check.
				prevTip = curTip;				
			}
		}

		return result;
	}

	/**
	 * Returns null for a duplicate node or for a node with no distinct neighbour on one side.
	 * Neighbours skip duplicates, so zero-length segments never reach the angle calculation.
	 */
	private Tip generateTipByNode(MotorcarRoute route, int i,
			List<Integer> duplicates) {
		List<Location> nodes = route.getNodes();
		int prev = findFirstPrevNotDuplicateNodeIndex(duplicates, i);
		int next = findFirstNextNotDuplicateNodeIndex(duplicates, i,
				nodes.size());

		if (prev != -1 && next != -1 && !duplicates.contains(i)) {
			Location prevNode = nodes.get(prev);
			Location currentNode = nodes.get(i);
			Location nextNode = nodes.get(next);

			LineSegment ab = new LineSegment(currentNode.asPointD(),
					prevNode.asPointD());
			LineSegment ac = new LineSegment(currentNode.asPointD(),
					nextNode.asPointD());

			double angle = GeometryToolkit.determineAngle(ac, ab);

			// For example, 170 degrees is 10 from pi and so STRAIGHT, 90 degrees is ROTATE_LEFT
			// and 250 degrees is ROTATE_RIGHT.
			Tip.Type type = Math.abs(angle - Math.PI) <= MAXIMUM_UNNOTICED_ANGLE ? Tip.Type.STRAIGHT
					: (angle < Math.PI ? Tip.Type.ROTATE_LEFT
							: Tip.Type.ROTATE_RIGHT);

			// Only the stretch since the last generated node is added to the cached total, so
			// calls must come in increasing node order. Ring tips do not update the cache.
			double distance = lastCalculatedNodeDistance
					+ route.getDistanceBetweenNodesInKilometers(
							lastCalculatedNodeIndex, i);

			/* Update cache */
			lastCalculatedNodeIndex = i;
			lastCalculatedNodeDistance = distance;

			return new Tip(type, distance, i);
		} else {
			return null;
		}
	}

	private int findFirstPrevNotDuplicateNodeIndex(List<Integer> duplicates,
			int index) {
		int result = -1;
		index--;

		while (index >= 0) {
			if (!duplicates.contains(index)) {
				result = index;
				break;
			}

			index--;
		}

		return result;
	}

	private int findFirstNextNotDuplicateNodeIndex(List<Integer> duplicates,
			int index, int nodesNumber) {
		int result = -1;
		index++;

		while (index < nodesNumber) {
			if (!duplicates.contains(index)) {
				result = index;
				break;
			}

			index++;
		}

		return result;
	}

	/**
	 * Keeps only left or right turns that do not repeat the previous generated tip's type within
	 * 40 m; kilometres are scaled by 1000 before comparing.
	 */
	private boolean filterTip(Tip curTip, Tip prevTip, MotorcarRoute route) {
		boolean result = true;
				
		double distance = route.getDistanceBetweenNodesInKilometers(curTip.getNodeIndex(), prevTip.getNodeIndex()) * 1000;

		if (curTip.getType() == prevTip.getType()
				&& distance < MIN_DISTANCE_BETWEEN_SAME_TIPS_IN_METERS) {
			result = false;
		}

		if (result) {
			result = curTip.getType() == Tip.Type.ROTATE_LEFT || curTip.getType() == Tip.Type.ROTATE_RIGHT; 
		}
		
		return result;
	}

	private List<Tip> recognizeTipsOnRingMonotypePart(MotorcarRoute route,
			MonotypeRoutePart part) {
		List<Tip> result = new ArrayList<>();

		// The tip's extra value is the number of branching edges in the ring part.
		Tip endRingTip = new Tip(determineRingMonotypePartType(route, part),
				route.getDistanceToNodeInKilometers(part
						.getSecondNodeIndex()), part.getSecondNodeIndex(),
				determineRingExitIndex(route, part));

		result.add(endRingTip);

		return result;
	}

	/**
	 * Needs a node before the part's first node and one after its last, otherwise nodes.get
	 * throws.
	 */
	private double determineRingRotateAngle(MotorcarRoute route,
			MonotypeRoutePart part) {
		List<Location> nodes = route.getNodes();
		LineSegment ab = new LineSegment(nodes.get(part.getFirstNodeIndex())
				.asPointD(), nodes.get(part.getFirstNodeIndex() - 1).asPointD());
		LineSegment cd = new LineSegment(nodes.get(part.getSecondNodeIndex())
				.asPointD(), nodes.get(part.getSecondNodeIndex() + 1)
				.asPointD());
		return GeometryToolkit.determineAngle(ab, cd);
	}

	private int determineRingExitIndex(MotorcarRoute route,
			MonotypeRoutePart part) {
		List<RouteEdge> edges = route.getEdges();
		int current = part.getFirstEdgeIndex();
		int counter = 0;

		while (current <= part.getSecondEdgeIndex()) {
			if (edges.get(current).branchingPossible) {
				counter++;
			}

			current++;
		}

		return counter;
	}

	private Tip.Type determineRingMonotypePartType(MotorcarRoute route,
			MonotypeRoutePart part) {
		return determineRingExitTipTypeByAngle(determineRingRotateAngle(route,
				part));
	}

	/**
	 * 90-degree bands centred on 90, 180 and 270 degrees map to those exits, and anything under 45
	 * or over 315 degrees falls to RING_EXIT_360. For example, 200 degrees gives RING_EXIT_180,
	 * and exactly 135 degrees gives RING_EXIT_90.
	 */
	public Tip.Type determineRingExitTipTypeByAngle(double angle) {
		Tip.Type result = Tip.Type.RING_EXIT_360;

		if (angle >= Math.PI / 4 && angle <= Math.PI - Math.PI / 4) {
			result = Tip.Type.RING_EXIT_90;
		} else if (angle > Math.PI - Math.PI / 4
				&& angle <= Math.PI + Math.PI / 4) {
			result = Tip.Type.RING_EXIT_180;
		} else if (angle > Math.PI + Math.PI / 4
				&& angle <= 2 * Math.PI - Math.PI / 4) {
			result = Tip.Type.RING_EXIT_270;
		}

		return result;
	}
}
