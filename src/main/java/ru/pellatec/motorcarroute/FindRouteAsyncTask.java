/*
 * Runs one route search as an AsyncTask: onPreExecute marks a search in progress on the
 * RouteManager, doInBackground picks the car or public transport router by the transport type, and
 * onPostExecute clears the mark, then stores the routes and calls the handler unless the activity
 * is finishing.
 */
package ru.pellatec.motorcarroute;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.publicroute.PublicTransportRouter;
import ru.pellatec.route.Route;
import ru.pellatec.view.MapView;

/**
 * Searches routes for the given conditions off the UI thread, stores them in the RouteManager and
 * hands them to the handler.
 */
public class FindRouteAsyncTask extends AsyncTask<RouteConditions, Void, List<Route>> {

	private final Activity activity;
	private final RoutesSearchEndsHandler handler;

	public FindRouteAsyncTask(Activity activity, RoutesSearchEndsHandler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		MapView.getRouteManager().setRouteSearchPerform(true);
	}

	@Override
	protected List<Route> doInBackground(RouteConditions... conditions) {
		List<Route> routes = new ArrayList<>();
		// Only the first conditions object is used; any further ones passed to execute are
		// ignored.
		RouteConditions condition = conditions[0];
		if (condition.getTransportType() == RouteConditions.TransportType.MOTORCAR) {
			new RouteFinder().findRoute(condition, routes);
			TipRecognizer recognizer = new TipRecognizer();
			// Each found route is cast to MotorcarRoute and gets its manoeuvre tips here, still on
			// the background thread.
			for (Route route : routes)
				((MotorcarRoute) route).setTips(recognizer.recognizeTips((MotorcarRoute) route));
		} else {
			new PublicTransportRouter().findRoutes(condition, routes);
		}
		return routes;
	}

	@Override
	protected void onPostExecute(List<Route> routes) {
		// The mark is cleared before the finishing check, so a search ending after the activity
		// closes does not leave it set.
		MapView.getRouteManager().setRouteSearchPerform(false);
		if (activity.isFinishing()) return;
		MapView.getRouteManager().setFoundRoutes(routes);
		handler.handle(routes);
	}
}
