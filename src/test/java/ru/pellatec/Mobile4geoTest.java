/*
 * These tests check under Robolectric that the application object is Mobile4geo and doubles as the
 * static app context, and that the location service exists at start. They also check the map
 * instance counter starts at 0, and that reading strings in another language leaves the app's own
 * language in place.
 */
package ru.pellatec;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pellatec.mapactivity.MapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Mobile4geoTest {
    @Test
    public void startsTheApplicationAndReadsItsStrings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Mobile4geo);
        assertSame(RuntimeEnvironment.getApplication(), Mobile4geo.getAppContext());
        assertNotNull(Mobile4geo.getLocationService());
        // The default of −1 comes back only when the key is absent, so 0 shows the counter was
        // written at start.
        assertEquals(0, Mobile4geo.getAppContext().getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE)
                .getInt("MapActivityInstanceCounter", -1));
        assertEquals("City guide", Mobile4geo.getStringResource(R.string.app_name));
    }

    @Test
    public void readsAnotherLanguageAndKeepsTheAppsOwn() {
        assertEquals("Организации", Mobile4geo.getLocalizedStringArray("ru", R.array.search_categories)[0]);
        // The app's own string is read again after each localized lookup, so a lookup that left
        // the locale switched would fail here.
        assertEquals("City guide", Mobile4geo.getStringResource(R.string.app_name));
        assertEquals("Путеводитель по городу", Mobile4geo.getLocalizedString("ru", R.string.app_name));
        assertEquals("City guide", Mobile4geo.getStringResource(R.string.app_name));
    }
}
