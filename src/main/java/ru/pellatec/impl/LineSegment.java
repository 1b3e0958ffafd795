package ru.pellatec.impl;

/**
 * A directed segment from one point to another.
 */
public class LineSegment {

	private final PointD from;
	private final PointD to;

	public LineSegment(PointD from, PointD to) {
		this.from = from;
		this.to = to;
	}

	public PointD getFrom() {
		return from;
	}

	public PointD getTo() {
		return to;
	}
}
