package ru.pellatec.impl.search.ui.fragments;

import android.location.Location;

/**
 * How result rows are shown: the user's location (null when unknown) and whether rows are brief.
 */
public class SearchResultDisplayParameters {

	private final Location userLocation;
	private final boolean brief;

	public SearchResultDisplayParameters(Location userLocation, boolean brief) {
		this.userLocation = userLocation;
		this.brief = brief;
	}

	public Location getUserLocation() {
		return userLocation;
	}

	public boolean isBrief() {
		return brief;
	}
}
