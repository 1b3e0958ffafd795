package ru.pellatec.impl;

/**
 * The point of a polyline nearest to a given point, and the index of its segment (segment i runs
 * from node i to node i + 1).
 */
public class NearestPointDeterminationResult {

	private final PointD nearestPoint;
	private final int nearestSegmentIndex;

	public NearestPointDeterminationResult(PointD nearestPoint, int nearestSegmentIndex) {
		this.nearestPoint = nearestPoint;
		this.nearestSegmentIndex = nearestSegmentIndex;
	}

	public PointD getNearestPoint() {
		return nearestPoint;
	}

	public int getNearestSegmentIndex() {
		return nearestSegmentIndex;
	}
}
