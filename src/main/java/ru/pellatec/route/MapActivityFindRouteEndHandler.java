/*
 * Ends a route search in the map activity. An empty result opens a not-found dialog whose OK
 * button only closes it. Otherwise the route manager's first route is made active and selected in
 * the activity.
 */
package ru.pellatec.route;

import android.app.AlertDialog;

import java.util.List;

import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.RoutesSearchEndsHandler;
import ru.pellatec.view.MapView;

/**
 * Shows the first found route in the map activity, or tells that none was found.
 */
public class MapActivityFindRouteEndHandler implements RoutesSearchEndsHandler {

	private final MapActivity activity;

	public MapActivityFindRouteEndHandler(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(List<Route> routes) {
		if (routes.isEmpty()) {
			new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.route_not_found))
					.setPositiveButton(activity.getString(R.string.exit_dialog_ok), null).show();
			return;
		}
		// The list is only tested for emptiness; the route to show is read from the route manager,
		// at index 0.
		MapView.getRouteManager().setActiveRouteIndex(0);
		Route active = MapView.getRouteManager().getActiveRoute();
		// getActiveRoute can return null, and then nothing is selected.
		if (active != null) activity.selectRoute(active);
	}
}
