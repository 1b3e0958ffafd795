package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.View;

import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.view.MapView;

/**
 * Picking a route end on the map: the chosen ends are drawn, and the first long press already
 * offers the point as an end.
 */
public class PickLocationSwitcher implements MapActivityModeSwitcher {

	private final MapActivity activity;

	public PickLocationSwitcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void switchMode(Intent intent) {
		activity.setSearchBoxVisibility(View.GONE);
		activity.setHamburgerVisibility(View.VISIBLE);
		activity.setRouteTipVisibility(View.GONE);
		activity.setRouteKindSelectorVisibility(View.GONE);
		MapView.getRouteManager().setMode(RouteManager.Mode.ROUTE_CONDITIONS);
		MapView.getUserLocationFollower().setSnapToRoute(false);
		MapView.getGesturesHandler().setProcessLongPress(true);
		GISSwitcher.registerSelectionListeners(activity);
	}
}
