package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.View;

import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.view.MapView;

/**
 * Shows the active found route: the transport selector instead of the search box; the route is
 * drawn by the route manager and, while selected, as the selection.
 */
public class RouteSwitcher implements MapActivityModeSwitcher {

	private final MapActivity activity;

	public RouteSwitcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void switchMode(Intent intent) {
		activity.setSearchBoxVisibility(View.GONE);
		activity.setHamburgerVisibility(View.GONE);
		activity.setRouteTipVisibility(View.GONE);
		activity.setRouteKindSelectorVisibility(View.VISIBLE);
		MapView.getRouteManager().setMode(RouteManager.Mode.ACTIVE_ROUTE);
		MapView.getUserLocationFollower().setSnapToRoute(false);
		GISSwitcher.registerSelectionListeners(activity);
	}
}
