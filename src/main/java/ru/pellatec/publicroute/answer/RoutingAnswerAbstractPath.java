package ru.pellatec.publicroute.answer;

import java.util.List;

import ru.pellatec.system.Location;

/**
 * One part of a public transport route, as its global EPSG:3395 nodes.
 */
public abstract class RoutingAnswerAbstractPath {

	private final List<Location> nodes;

	protected RoutingAnswerAbstractPath(List<Location> nodes) {
		this.nodes = nodes;
	}

	public List<Location> getNodes() {
		return nodes;
	}
}
