/*
 * These tests change preferences on the preferences screen and check that the index and map
 * screens take them up. The language changes the index labels and app strings on resume. The
 * orientation choice sets the map's requested orientation, the no-fadeoff box keeps the screen on,
 * and the compass box decides whether the compass feeds the view transformation. Each map is
 * started anew, so it reads the current values.
 */
package ru.pellatec;

import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.pellatec.indexscreen.IndexActivity;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.view.CompassManager;
import ru.pellatec.view.impl.render.ViewTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * This mimics a user pick: the value is stored only when the preference has no change listener
     * or its listener accepts the value.
     */
    private static void choose(PreferencesActivity preferences, String key, String value) {
        ListPreference preference = (ListPreference) preferences.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    private static MapActivity startMap() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so work the map queues during setup is done
        // before the assertions.
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void preferencesReachTheIndexAndMapScreens() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        assertEquals("Directory", ((TextView) index.get().findViewById(R.id.directory_layout)).getText().toString());
        // The index screen is paused while preferences change and resumed afterwards, so the check
        // covers it picking up the new language on resume.
        index.pause();
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        choose(preferences, "language", "ru");
        index.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Отмена", Mobile4geo.getAppContext().getString(R.string.cancel));
        assertEquals("Справочник", ((TextView) index.get().findViewById(R.id.directory_layout)).getText().toString());

        // In the assertions after each start, value "3" gives landscape and value "2" gives
        // portrait.
        choose(preferences, "orientation", "3");
        ((CheckBoxPreference) preferences.findPreference("no_fadeoff")).setChecked(true);
        MapActivity map = startMap();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, map.getRequestedOrientation());
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The compass box has not been checked yet, so the compass source is not accepted.
        assertFalse(ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE));

        ((CheckBoxPreference) preferences.findPreference(CompassManager.PREFERENCE_KEY)).setChecked(true);
        // Only the side effect on the view transformation matters here; the returned map is not
        // needed.
        startMap();
        assertTrue(ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE));
        ((CheckBoxPreference) preferences.findPreference(CompassManager.PREFERENCE_KEY)).setChecked(false);
        // Unchecking the compass and choosing "2" together means the next start must drop the
        // compass source and switch to portrait.
        choose(preferences, "orientation", "2");
        map = startMap();
        assertFalse(ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, map.getRequestedOrientation());
    }
}
