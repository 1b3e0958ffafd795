package ru.pellatec.view.following;

import ru.pellatec.system.Location;

/**
 * The route location nearest to the user, and the index of the route segment it lies on.
 */
public class NearestLocationDeterminationResult {
    private Location nearestLocation;
    private Integer nearestSegmentIndex;

    public Location getNearestLocation() {
        return nearestLocation;
    }

    public void setNearestLocation(Location nearestLocation) {
        this.nearestLocation = nearestLocation;
    }

    public Integer getNearestSegmentIndex() {
        return nearestSegmentIndex;
    }

    public void setNearestSegmentIndex(int nearestSegmentIndex) {
        this.nearestSegmentIndex = nearestSegmentIndex;
    }
}
