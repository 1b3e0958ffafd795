package ru.pellatec.motorcarroute;

import java.util.List;

import ru.pellatec.route.Route;

/**
 * Finds car routes on the chosen town's motorcar route files.
 */
public class RouteFinder {

	/**
	 * Adds the found routes, best first, to routes.
	 */
	public void findRoute(RouteConditions conditions, List<Route> routes) {
		throw new UnsupportedOperationException(
				"motorcar routing engine over Configuration.getChosenTownMotorcarRouteFilesFolder() is missing");
	}
}
