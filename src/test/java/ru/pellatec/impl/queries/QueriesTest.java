/*
 * Checks the query classes against the sample town, which is loaded into a fresh folder before
 * each test. Rows that exist come back in the device language, and rows that are absent come back
 * as null or an empty list. DatabaseHelper.execute returns a list of one column's type. executeOne
 * returns either a single row or a Pair of typed columns.
 */
package ru.pellatec.impl.queries;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Organization;
import ru.pellatec.impl.database.Pair;
import ru.pellatec.system.ConfigurationTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void loadSampleTown() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    @Test
    public void readsPresentRowsInTheDeviceLanguage() {
        // Both locales come back, Russian first.
        assertEquals(Arrays.asList("ru-RU", "en-US"), DatabaseHelper.execute(new SupportedByDatabaseLocalesQuery(), String.class));

        Organization volga = DatabaseHelper.executeOne(new OrganizationByIdQuery("205"));
        assertEquals(107, volga.getBuildingId());
        assertEquals("Volga Restaurant", volga.getName());
        assertEquals("Rechnaya Street, 2", volga.getAddress());

        // After the qualifiers change to "ru", the same query returns the Russian name and
        // address; the building id is unchanged.
        RuntimeEnvironment.setQualifiers("ru");
        volga = DatabaseHelper.executeOne(new OrganizationByIdQuery("205"));
        assertEquals("Ресторан «Волга»", volga.getName());
        assertEquals("Речная улица, 2", volga.getAddress());
    }

    @Test
    public void answersNothingForMissingRows() {
        assertNull(DatabaseHelper.executeOne(new OrganizationByIdQuery("999")));
        assertNull(DatabaseHelper.executeOne(new ConfigQuery("missing"), String.class));
        // For a missing id the two-column form still returns a Pair, with both halves null.
        Pair<String, Integer> none = DatabaseHelper.executeOne(new OrganizationBannerAndColorQuery(999), String.class, Integer.class);
        assertNull(none.getFirst());
        assertNull(none.getSecond());
        // An empty id list yields an empty result.
        assertTrue(DatabaseHelper.execute(new HaveWebQuery(Collections.<Long>emptyList()), Long.class).isEmpty());
        assertNull(DatabaseHelper.executeOne(new StationPlaceNameById(1)));
        assertNull(DatabaseHelper.executeOne(new RouteNameQuery(1)));
    }
}
