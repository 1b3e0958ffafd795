package ru.pellatec.route;

import java.util.List;

/**
 * One public transport line, drawn by RoutesDecorator from the geometries of its paths.
 */
public class TransportRoute {

	private final List<TransportRoutePath> paths;

	public TransportRoute(List<TransportRoutePath> paths) {
		this.paths = paths;
	}

	public List<TransportRoutePath> getPaths() {
		return paths;
	}
}
