package ru.pellatec.motorcarroute;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.PointD;
import ru.pellatec.route.AbstractRoute;
import ru.pellatec.system.Location;
import ru.pellatec.system.RouteDrawToolkit;
import ru.pellatec.view.EPSGConverter;
import ru.pellatec.view.impl.render.MatrixEx;

/**
 * A route by car. Its nodes are global EPSG:3395 locations; the first and the last stand at the
 * end points, so a route has at least 3 nodes. As a map selection it selects itself.
 */
public class MotorcarRoute extends AbstractRoute {

	private final EndPoint start;
	private final EndPoint finish;
	private final List<Location> nodes;
	private final List<RouteEdge> edges;
	private List<Tip> tips = new ArrayList<>();

	public MotorcarRoute(EndPoint start, EndPoint finish, List<Location> nodes, List<RouteEdge> edges) {
		this.start = start;
		this.finish = finish;
		this.nodes = nodes;
		this.edges = edges;
	}

	public EndPoint getStart() {
		return start;
	}

	public EndPoint getFinish() {
		return finish;
	}

	public List<Location> getNodes() {
		return nodes;
	}

	public List<RouteEdge> getEdges() {
		return edges;
	}

	public List<Tip> getTips() {
		return tips;
	}

	public void setTips(List<Tip> tips) {
		this.tips = tips;
	}

	public double getDistanceToNodeInKilometers(int nodeIndex) {
		return getDistanceBetweenNodesInKilometers(0, nodeIndex);
	}

	/**
	 * Length along the route between two nodes, in either order.
	 */
	public double getDistanceBetweenNodesInKilometers(int first, int second) {
		double meters = 0;
		for (int i = Math.min(first, second); i < Math.max(first, second); i++)
			meters += EPSGConverter.epsg3395ToMeters(nodes.get(i), nodes.get(i + 1));
		return meters / 1000;
	}

	public List<PointD> asPolyline() {
		List<PointD> polyline = new ArrayList<>(nodes.size());
		for (Location node : nodes) polyline.add(node.asPointD());
		return polyline;
	}

	/**
	 * Bounds of the nodes in map coordinates (WorldOffset subtracted).
	 */
	@Override
	public Rect getEnvelope() {
		return union(null, nodes);
	}

	@Override
	public void draw(Canvas canvas, MatrixEx matrix) {
		RouteDrawToolkit toolkit = new RouteDrawToolkit();
		toolkit.renderTransportPath(nodes, canvas, matrix);
		toolkit.renderEndPoints(start, finish, canvas, matrix);
	}
}
