/*
 * Multiplexes Android location updates. The service registers itself with the location manager
 * when the first listener arrives and unregisters when the last one leaves. In between, it
 * forwards each callback to all current listeners on the main looper. The copy-on-write list lets
 * callbacks iterate without locking, while add and remove run under the object lock.
 */
package ru.pellatec.system.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's location source. While it has listeners it receives the fixes of the GPS and
 * network providers and hands every event on to each listener.
 */
public class LocationService implements LocationListener {

    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    private final LocationManager locationManager;
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();

    public LocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void addListener(LocationListener listener) {
        listeners.add(listener);
        // Only the change from zero to one listener requests updates, and later listeners share
        // that subscription. A listener added twice is held twice and must be removed twice before
        // updates stop.
        if (listeners.size() == 1) {
            requestUpdates(LocationManager.GPS_PROVIDER);
            requestUpdates(LocationManager.NETWORK_PROVIDER);
        }
    }

    public synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
        // locationManager is null when the system gave no location service. In that case nothing
        // was ever requested, so there is nothing to remove.
        if (listeners.isEmpty() && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    private void requestUpdates(String provider) {
        try {
            // A provider the device lacks is skipped. A missing permission is only logged, so the
            // other provider is still requested.
            if (locationManager != null && locationManager.getAllProviders().contains(provider)) {
                // Asks for fixes at most every second or every metre of movement, delivered on the
                // main thread whichever thread called addListener.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w("4geo", "No permission for the location provider " + provider);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationListener listener : listeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationListener listener : listeners) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationListener listener : listeners) {
            listener.onProviderDisabled(provider);
        }
    }
}
