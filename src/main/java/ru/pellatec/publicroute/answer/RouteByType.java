package ru.pellatec.publicroute.answer;

import java.util.List;

/**
 * The ids of the routes of one transport type (a key of TransportTypeKeysQuery).
 */
public class RouteByType {

	private final int type;
	private final List<Long> routes;

	public RouteByType(int type, List<Long> routes) {
		this.type = type;
		this.routes = routes;
	}

	public int getType() {
		return type;
	}

	public List<Long> getRoutes() {
		return routes;
	}
}
