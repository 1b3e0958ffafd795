package ru.pellatec.motorcarroute;

/**
 * One edge of a motorcar route: its length in node steps, its road type (13 is a roundabout) and
 * whether the road branches at its end.
 */
public class RouteEdge {

	public int length;
	public int type;
	public boolean branchingPossible;

	public RouteEdge(int length, int type, boolean branchingPossible) {
		this.length = length;
		this.type = type;
		this.branchingPossible = branchingPossible;
	}
}
