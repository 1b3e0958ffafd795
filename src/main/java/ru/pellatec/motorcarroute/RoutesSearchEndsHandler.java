/*
 * Callback that receives the routes found by a route search.
 */
package ru.pellatec.motorcarroute;

import java.util.List;

import ru.pellatec.route.Route;

public interface RoutesSearchEndsHandler {

	void handle(List<Route> routes);
}
