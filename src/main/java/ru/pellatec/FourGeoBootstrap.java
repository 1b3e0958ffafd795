package ru.pellatec;

import android.app.Activity;

import ru.pellatec.towns.ui.TownsActivity;

/**
 * The multi-town build: without a usable town the user picks one in the town chooser.
 */
public class FourGeoBootstrap extends Bootstrap {

    private final Activity activity;

    public FourGeoBootstrap(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void loadBase() {
        TownsActivity.startBy(activity);
        activity.finish();
    }
}
