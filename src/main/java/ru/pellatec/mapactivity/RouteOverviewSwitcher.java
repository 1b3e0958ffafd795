package ru.pellatec.mapactivity;

/**
 * Overview of the found routes; the controls are those of the active route.
 */
public class RouteOverviewSwitcher extends RouteSwitcher {

	public RouteOverviewSwitcher(MapActivity activity) {
		super(activity);
	}
}
