/*
 * Immutable manoeuvre; RouteTipsAdapter turns its type, distance and ring exit number into text.
 */
package ru.pellatec.motorcarroute;

/**
 * A manoeuvre on a motorcar route: what to do, at which node and how far from the start.
 */
public class Tip {

	/**
	 * Order matters: RouteTipsAdapter maps ordinals from START_ENDPOINT on to texts, and all
	 * RING_EXIT_* values share the last text.
	 */
	public enum Type {
		NONE, START_ENDPOINT, FINISH_ENDPOINT, STRAIGHT, ROTATE_LEFT, ROTATE_RIGHT,
		RING_EXIT_90, RING_EXIT_180, RING_EXIT_270, RING_EXIT_360
	}

	private final Type type;
	private final double distanceInKilometers;
	private final int nodeIndex;
	private final int ringExitNumber;

	public Tip(Type type, double distanceInKilometers, int nodeIndex) {
		// Tips that are not roundabout exits get ring exit number 0.
		this(type, distanceInKilometers, nodeIndex, 0);
	}

	public Tip(Type type, double distanceInKilometers, int nodeIndex, int ringExitNumber) {
		this.type = type;
		this.distanceInKilometers = distanceInKilometers;
		this.nodeIndex = nodeIndex;
		this.ringExitNumber = ringExitNumber;
	}

	public Type getType() {
		return type;
	}

	public double getDistanceInKilometers() {
		return distanceInKilometers;
	}

	public int getNodeIndex() {
		return nodeIndex;
	}

	public int getRingExitNumber() {
		return ringExitNumber;
	}
}
