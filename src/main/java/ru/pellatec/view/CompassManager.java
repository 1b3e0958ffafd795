/*
 * Switches compass mode on or off from a stored boolean. Enabling lets ViewTransformation accept
 * the compass source, locks orientation and starts the compass provider; disabling undoes all
 * three. updatePreference only stores the value, so the mode changes on the next loadPreference.
 */
package ru.pellatec.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import ru.pellatec.system.CompassProvider;
import ru.pellatec.view.impl.render.ViewTransformation;

/**
 * Turns the map by the compass, and stores whether the user wants that. While it is on the screen
 * orientation is locked, since the map turns instead.
 */
public class CompassManager implements ActivityPreference<Boolean> {
    public static final String PREFERENCE_KEY = "compass";

    private final Activity activity;
    private final CompassProvider compassProvider;
    private final OrientationManager orientationManager;

    public CompassManager(Activity activity, SensorManager sensorManager, OrientationManager orientationManager) {
        this.activity = activity;
        this.compassProvider = new CompassProvider(sensorManager);
        this.orientationManager = orientationManager;
    }

    public void enable() {
        ViewTransformation.setAcceptSource(ViewTransformation.COMPASS_SOURCE, true);
        orientationManager.lockOrientation(true);
        compassProvider.listen();
    }

    public void disable() {
        // The provider is stopped before the source is dropped, the reverse of the order in
        // enable.
        compassProvider.stop();
        ViewTransformation.setAcceptSource(ViewTransformation.COMPASS_SOURCE, false);
        orientationManager.lockOrientation(false);
    }

    public void pause() {
        // Only the provider is paused; the source stays accepted and the orientation stays locked.
        compassProvider.pause();
    }

    @Override
    public void loadPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The mode is off when nothing has been stored.
        if (prefs.getBoolean(PREFERENCE_KEY, false)) {
            enable();
        } else {
            disable();
        }
    }

    @Override
    public void updatePreference(Boolean newPreferenceValue) {
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a loadPreference right after still sees the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PREFERENCE_KEY, newPreferenceValue).apply();
    }
}
