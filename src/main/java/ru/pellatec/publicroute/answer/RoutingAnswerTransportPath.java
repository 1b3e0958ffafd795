package ru.pellatec.publicroute.answer;

import java.util.List;

import ru.pellatec.system.Location;

/**
 * A ride, with the routes of each transport type that serve it.
 */
public class RoutingAnswerTransportPath extends RoutingAnswerAbstractPath {

	private final List<RouteByType> routes;

	public RoutingAnswerTransportPath(List<Location> nodes, List<RouteByType> routes) {
		super(nodes);
		this.routes = routes;
	}

	public List<RouteByType> getRoutes() {
		return routes;
	}
}
