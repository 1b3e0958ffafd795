package ru.pellatec.impl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.pellatec.Actions;
import ru.pellatec.system.GoogleAnalytics;

/**
 * Base of the app's activities: applies the saved language to the activity's resources and
 * reports the activity's start and stop to the analytics.
 */
public class CommonActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Actions.restoreLanguageIntoContext(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.onActivityStop(this);
        super.onStop();
    }
}
