/*
 * A walking leg: the base class keeps its nodes, and this class adds the long id of the station
 * place it leads to.
 */
package ru.pellatec.publicroute.answer;

import java.util.List;

import ru.pellatec.system.Location;

/**
 * A walk to a station place.
 */
public class RoutingAnswerWalkPath extends RoutingAnswerAbstractPath {

	private final long toStationPlace;

	public RoutingAnswerWalkPath(List<Location> nodes, long toStationPlace) {
		super(nodes);
		this.toStationPlace = toStationPlace;
	}

	public long getToStationPlace() {
		return toStationPlace;
	}
}
