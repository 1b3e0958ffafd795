package ru.pellatec.impl;

import android.content.Context;
import android.graphics.Rect;

import ru.pellatec.route.Route;
import ru.pellatec.view.impl.selection.SelectionState;

/**
 * Makes a selection of a found route: the route is its map selection and gives its envelope,
 * whose centre is the base point.
 */
public class FoundRouteSelectionGenerator {

	private final Route route;

	public FoundRouteSelectionGenerator(Route route) {
		this.route = route;
	}

	public SelectionState generate(Context context) {
		SelectionState state = new SelectionState();
		state.setMapSelection(route);
		Rect envelope = route.getEnvelope();
		state.setSelectedEnvelope(envelope);
		if (envelope != null) state.setBasePosition(envelope.centerX(), envelope.centerY());
		return state;
	}
}
