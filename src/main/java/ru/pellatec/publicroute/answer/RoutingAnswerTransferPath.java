/*
 * A transfer leg between stations: it only passes its nodes to the base class and adds no data of
 * its own.
 */
package ru.pellatec.publicroute.answer;

import java.util.List;

import ru.pellatec.system.Location;

/**
 * A change between two stations.
 */
public class RoutingAnswerTransferPath extends RoutingAnswerAbstractPath {

	public RoutingAnswerTransferPath(List<Location> nodes) {
		super(nodes);
	}
}
