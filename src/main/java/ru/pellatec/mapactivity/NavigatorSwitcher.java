/*
 * Puts the map activity into navigation: only the route tip stays among the optional controls, the
 * route manager draws the active route, and selection listeners are registered as in the other
 * modes.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.View;

import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.route.Route;
import ru.pellatec.view.MapView;
import ru.pellatec.view.following.UserLocationFollower;

/**
 * Turn-by-turn driving along the active car route: the map follows the user, snaps the position
 * to the route and shows the next manoeuvre.
 */
public class NavigatorSwitcher implements MapActivityModeSwitcher {

	private final MapActivity activity;

	public NavigatorSwitcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void switchMode(Intent intent) {
		activity.setSearchBoxVisibility(View.GONE);
		activity.setHamburgerVisibility(View.GONE);
		activity.setRouteTipVisibility(View.VISIBLE);
		activity.setRouteKindSelectorVisibility(View.GONE);
		RouteManager routeManager = MapView.getRouteManager();
		routeManager.setMode(RouteManager.Mode.ACTIVE_ROUTE);
		GISSwitcher.registerSelectionListeners(activity);
		// Snapping and following with scaling start only for a car route; any other active route,
		// or none, leaves the follower's snap settings as they were.
		Route active = routeManager.getActiveRoute();
		if (active instanceof MotorcarRoute) {
			UserLocationFollower follower = MapView.getUserLocationFollower();
			follower.setSnapRoute((MotorcarRoute) active);
			follower.setSnapToRoute(true);
			follower.followMeWithScaling();
		}
	}
}
