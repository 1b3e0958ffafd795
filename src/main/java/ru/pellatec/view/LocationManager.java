package ru.pellatec.view;

import android.app.Activity;

import ru.pellatec.system.location.LocationService;

/**
 * Feeds the location fixes of the application's location service to the map's user location
 * follower while the map activity runs; a new instance is made for every activity start.
 */
public class LocationManager {
    private final LocationService locationService;

    public LocationManager(Activity activity, LocationService locationService) {
        this.locationService = locationService;
        locationService.addListener(MapView.getUserLocationFollower());
    }

    public void pause() {
        locationService.removeListener(MapView.getUserLocationFollower());
    }
}
