/*
 * startFor registers on the default shared preferences and pause unregisters, which also drops the
 * listener. Each change to the language key produces a Notification with no text and the current
 * preference language, passed to the listener of that moment. Shared preferences hold change
 * listeners weakly, so the Notificator has to stay referenced while started.
 */
package ru.pellatec.indexscreen.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pellatec.Actions;

/**
 * While started, tells its listener when the language preference changes, with a notification in
 * the new language.
 */
public class Notificator implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LANGUAGE_KEY = "language";

    private Context context;
    private NotificatorListener listener;

    public void startFor(Context context, NotificatorListener listener) {
        // The application context is stored so a started Notificator does not keep the calling
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    public void pause() {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        }
        listener = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener is read once into a local, so a pause between the check and the call cannot
        // leave it null.
        NotificatorListener current = listener;
        if (current != null && LANGUAGE_KEY.equals(key)) {
            current.onNotified(new Notification(null, Actions.getPreferenceLanguage(context)));
        }
    }
}
