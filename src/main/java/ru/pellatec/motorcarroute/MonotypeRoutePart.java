/*
 * Holds one stretch of a route whose edges are all of one kind, ring or not, as first and second
 * node indices and first and second edge indices; it only stores the given values and checks no
 * order or range between them.
 */
package ru.pellatec.motorcarroute;

/**
 * A run of route edges of one kind (ring or not), as node and edge index ranges.
 */
public class MonotypeRoutePart {

	private final boolean ring;
	private final int firstNodeIndex;
	private final int secondNodeIndex;
	private final int firstEdgeIndex;
	private final int secondEdgeIndex;

	public MonotypeRoutePart(boolean ring, int firstNodeIndex, int secondNodeIndex, int firstEdgeIndex,
			int secondEdgeIndex) {
		this.ring = ring;
		this.firstNodeIndex = firstNodeIndex;
		this.secondNodeIndex = secondNodeIndex;
		this.firstEdgeIndex = firstEdgeIndex;
		this.secondEdgeIndex = secondEdgeIndex;
	}

	public boolean isRing() {
		return ring;
	}

	public int getFirstNodeIndex() {
		return firstNodeIndex;
	}

	public int getSecondNodeIndex() {
		return secondNodeIndex;
	}

	public int getFirstEdgeIndex() {
		return firstEdgeIndex;
	}

	public int getSecondEdgeIndex() {
		return secondEdgeIndex;
	}
}
