package ru.pellatec.route;

import java.util.List;

/**
 * One direction of a transport line, as the global ids of its geometries.
 */
public class TransportRoutePath {

	private final List<Long> geometriesIds;

	public TransportRoutePath(List<Long> geometriesIds) {
		this.geometriesIds = geometriesIds;
	}

	public List<Long> getGeometriesIds() {
		return geometriesIds;
	}
}
