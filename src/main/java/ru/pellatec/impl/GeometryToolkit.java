package ru.pellatec.impl;

import java.util.List;

/**
 * Plane geometry on projected coordinates (y up).
 */
public final class GeometryToolkit {

	private GeometryToolkit() {}

	/**
	 * Counter-clockwise angle from the direction of a to the direction of b, in [0, 2π). For a
	 * path that goes along a reversed and then along b, π means straight on, less than π a left
	 * turn and more than π a right turn.
	 */
	public static double determineAngle(LineSegment a, LineSegment b) {
		double angleA = Math.atan2(a.getTo().y - a.getFrom().y, a.getTo().x - a.getFrom().x);
		double angleB = Math.atan2(b.getTo().y - b.getFrom().y, b.getTo().x - b.getFrom().x);
		double angle = angleB - angleA;
		while (angle < 0) angle += 2 * Math.PI;
		while (angle >= 2 * Math.PI) angle -= 2 * Math.PI;
		return angle;
	}

	public static double calculateSegmentLength(PointD a, PointD b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	/**
	 * Projects the point on every segment of the polyline and keeps the nearest projection. A
	 * polyline of one point gives that point and segment 0.
	 */
	public static NearestPointDeterminationResult determineNearestPointOnPolyline(List<PointD> polyline,
			PointD point) {
		PointD best = polyline.get(0);
		int bestIndex = 0;
		double bestDistance = calculateSegmentLength(best, point);
		for (int i = 0; i < polyline.size() - 1; i++) {
			PointD a = polyline.get(i);
			PointD b = polyline.get(i + 1);
			double dx = b.x - a.x;
			double dy = b.y - a.y;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0 ? 0 : ((point.x - a.x) * dx + (point.y - a.y) * dy) / lengthSquared;
			t = Math.max(0, Math.min(1, t));
			PointD projection = new PointD(a.x + t * dx, a.y + t * dy);
			double distance = calculateSegmentLength(projection, point);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = projection;
				bestIndex = i;
			}
		}
		return new NearestPointDeterminationResult(best, bestIndex);
	}
}
