package ru.pellatec.system;

import android.location.Location;

import ru.pellatec.view.MapView;

public final class LocationToolKit {

    private LocationToolKit() {
    }

    /**
     * Distance in metres.
     */
    public static double distanceBetween(Location first, Location second) {
        return first.distanceTo(second);
    }

    /**
     * The best known fix of the user, or null when there is none yet.
     */
    public static Location getUserLocation() {
        return MapView.getUserLocationFollower().getCurrentBestLocation();
    }
}
