/*
 * Drives SearchActivity through the SearchTest helpers, with the app language set to Russian and
 * the sample town loaded. Covers the category tabs, the works-at time filter, filters that would
 * keep nothing, and the on-the-map button. The default time zone is captured when the test object
 * is created and restored after each test, because setClock replaces it.
 */
package ru.pellatec.impl.search.ui;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.ViewPortPosition;
import ru.pellatec.mapactivity.ViewPortPositionsHistory;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.view.impl.pins.Pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pellatec.impl.search.ui.SearchTest.open;
import static ru.pellatec.impl.search.ui.SearchTest.rows;
import static ru.pellatec.impl.search.ui.SearchTest.search;
import static ru.pellatec.impl.search.ui.SearchTest.tap;

/**
 * Categories and filters of the search screen on the sample town.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void loadSampleTown() throws Exception {
        // The expected rows below are Russian, so the language is changed before the town is
        // loaded and the activity opened.
        Actions.changeApplicationLanguage(RuntimeEnvironment.getApplication(), "ru");
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aChosenCategoryIsListedAndKeptAndAnAddressSelectsItsBuilding() {
        SearchActivity activity = open("Садовая");
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.search_categories);
        // The text "Садовая" gives two category tabs. Clicking the second leaves only addresses in
        // the list.
        assertEquals(2, categories.getChildCount());
        categories.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Садовая улица, 3", "Садовая улица, 8", "Садовая улица, 15"), rows(activity));
        // The chosen category stays in force for new text, so "Ленина" also lists only addresses.
        assertEquals(Arrays.asList("улица Ленина, 1", "улица Ленина, 5", "улица Ленина, 12"), search(activity, "Ленина"));
        // Row 1 is "улица Ленина, 5". Its intent selects a geoobject and carries the id "102" as a
        // string extra.
        Intent address = tap(activity, 1);
        assertEquals(MapActivity.INTENT_SELECT_GEOOBJECT, address.getAction());
        assertEquals("102", address.getStringExtra("ru.pellatec.impl.CommonActivity.ID"));
    }

    @Test
    public void worksAtFiltersByThePickedTimeAndFiltersThatKeepNoneAreOff() {
        // The clock says Monday 12:00, but the dialog sets 9:15. Only "Банк «Северный»" is kept,
        // as at 9:15 in SearchTest, so the filter uses the picked time and not the clock.
        SearchTest.setClock(Calendar.MONDAY, 12, 0);
        SearchActivity activity = open("Банк");
        activity.findViewById(R.id.filter_works_at).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(9, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("Банк «Северный»"), rows(activity));

        search(activity, "Уют");
        // For "Уют" the web-site and e-mail filters would keep no row, so they are disabled.
        assertFalse(activity.findViewById(R.id.filter_web_site).isEnabled());
        assertFalse(activity.findViewById(R.id.filter_email).isEnabled());
        activity.findViewById(R.id.filter_works_at).performClick();
        assertEquals(Collections.singletonList("Кафе «Уют»"), rows(activity));

        // one hit: the map comes back on its building, 24 m square, with a margin
        activity.findViewById(R.id.on_the_map).performClick();
        // With a single hit, the viewport returned after on_the_map is centred on pin 204 to
        // within one unit.
        ViewPortPosition position = ViewPortPositionsHistory.getViewPortPosition();
        Pin pin = Configuration.getPinHash().get(204L);
        assertEquals(pin.getX(), position.getX(), 1);
        assertEquals(pin.getY(), position.getY(), 1);
        // A height between 30 and 100 is larger than the 24 m building plus a margin, yet far
        // smaller than the town.
        assertTrue(position.getHeight() + "", position.getHeight() > 30 && position.getHeight() < 100);
    }
}
