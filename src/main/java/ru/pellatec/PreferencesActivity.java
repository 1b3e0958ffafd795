/*
 * Builds the settings screen from the preferences XML and hooks the language preference, so a new
 * choice is applied through Actions as soon as it is picked.
 */
package ru.pellatec;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings screen. A new language is applied and saved at once through Actions.
 */
public class PreferencesActivity extends PreferenceActivity {

    public static final String SHOW = "ru.pellatec.PreferencesActivity.SHOW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The XML must declare a preference with the key "language", or findPreference returns
        // null here.
        findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Actions.changeApplicationLanguage(getApplicationContext(), (String) newValue);
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }
}
