package ru.pellatec.publicroute.answer;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.route.AbstractRoute;
import ru.pellatec.system.RouteDrawToolkit;
import ru.pellatec.view.impl.render.MatrixEx;

/**
 * A route by public transport: walks, rides and transfers, with its total time. As a map
 * selection it selects itself.
 */
public class RoutingAnswer extends AbstractRoute {

	private final EndPoint start;
	private final EndPoint finish;
	private final long timeInSec;
	private final List<RoutingAnswerAbstractPath> paths;
	private final RouteDrawToolkit toolkit = new RouteDrawToolkit();

	public RoutingAnswer(EndPoint start, EndPoint finish, long timeInSec, List<RoutingAnswerAbstractPath> paths) {
		this.start = start;
		this.finish = finish;
		this.timeInSec = timeInSec;
		this.paths = paths;
	}

	public long getTimeInSec() {
		return timeInSec;
	}

	public List<RoutingAnswerAbstractPath> getPaths() {
		return paths;
	}

	/**
	 * Rides are drawn as lines, walks and transfers as dots, then the end pins.
	 */
	@Override
	public void draw(Canvas canvas, MatrixEx matrix) {
		for (RoutingAnswerAbstractPath path : paths) {
			if (path instanceof RoutingAnswerTransportPath) toolkit.renderTransportPath(path.getNodes(), canvas, matrix);
			else toolkit.renderWalkPath(path.getNodes(), canvas, matrix);
		}
		toolkit.renderEndPoints(start, finish, canvas, matrix);
	}

	/**
	 * Bounds of all nodes in map coordinates (WorldOffset subtracted).
	 */
	@Override
	public Rect getEnvelope() {
		Rect envelope = null;
		for (RoutingAnswerAbstractPath path : paths) {
			envelope = union(envelope, path.getNodes());
		}
		return envelope;
	}
}
