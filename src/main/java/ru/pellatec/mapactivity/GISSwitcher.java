package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.View;

import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.selection.SelectionDetectingNotificator;

/**
 * The plain map and directory mode: search box and menu shown, no route drawn or followed.
 */
public class GISSwitcher implements MapActivityModeSwitcher {

	private final MapActivity activity;

	public GISSwitcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void switchMode(Intent intent) {
		activity.setSearchBoxVisibility(View.VISIBLE);
		activity.setHamburgerVisibility(View.VISIBLE);
		activity.setRouteTipVisibility(View.GONE);
		activity.setRouteKindSelectorVisibility(View.GONE);
		MapView.getRouteManager().setMode(RouteManager.Mode.NO_RENDER);
		MapView.getUserLocationFollower().setSnapToRoute(false);
		registerSelectionListeners(activity);
	}

	/**
	 * The activity drops every selection listener when it initializes; the pins, the marker (which
	 * reads the pin just tapped) and the activity itself listen again.
	 */
	static void registerSelectionListeners(MapActivity activity) {
		SelectionDetectingNotificator notificator = MapView.getSelectionDetectingNotificator();
		notificator.addListener(MapView.getOrganizationsPinManager());
		notificator.addListener(MapView.getMarker());
		notificator.addListener(activity);
	}
}
