/*
 * Wraps a TransportRoute as a map selection. It names itself with RoutesDecorator's
 * transport-route selection name and hands out the route as its extra. Its selected ids are every
 * geometry id of every path, and it has no envelope.
 */
package ru.pellatec.route;

import android.graphics.Rect;

import ru.pellatec.impl.style.impl.RoutesDecorator;
import ru.pellatec.view.MapSelection;

/**
 * A transport line shown on the map: RoutesDecorator draws the geometries of the TransportRoute it
 * carries.
 */
public class TransportRouteSelection implements MapSelection {

	private final TransportRoute route;

	public TransportRouteSelection(TransportRoute route) {
		this.route = route;
	}

	@Override
	public Rect getEnvelope() {
		return null;
	}

	@Override
	public long[] getSelectedIds() {
		int count = 0;
		for (TransportRoutePath path : route.getPaths()) count += path.getGeometriesIds().size();
		long[] ids = new long[count];
		for (TransportRoutePath path : route.getPaths())
			for (Long id : path.getGeometriesIds()) ids[--count] = id;
		return ids;
	}

	@Override
	public Object getExtra() {
		return route;
	}

	@Override
	public String getName() {
		return RoutesDecorator.TRANSPORT_ROUTE_ON_MAP_SELECTION;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
