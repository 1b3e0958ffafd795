package ru.pellatec.motorcarroute;

/**
 * The list of a car route's manoeuvres.
 */
public class RouteTipsAdapter {

	/**
	 * No localized strings are cached yet; the manoeuvre list comes with the route issue.
	 */
	public static void refreshStringResources() {}
}
