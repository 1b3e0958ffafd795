/*
 * Builds the sample town with TownBuilder into a temporary towns folder, loads it through the
 * static Configuration and checks what loading yields: the descriptor, connection settings, search
 * tables and pins. Other cases replace the town database with text or drop one of its tables, then
 * check that a failed load still ends and that the corruption check notices the damage.
 * loadSampleTown also serves other tests as their setup. It registers the listener before calling
 * loadTown, waits on a latch for the geometry callback and then polls isLoading until loading is
 * over.
 */
package ru.pellatec.system;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.impl.search.i18n.FtsElement;
import ru.pellatec.view.impl.pins.Pin;
import townbuilder.TownBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * The path is relative to the working folder that the tests run from.
     */
    public static final File SAMPLE_TOWN = new File("stubs/townbuilder/sample-town.txt");
    /**
     * Id of the town in the sample file; loadTown and isTownDatabaseCorrupted both look the town
     * up by it.
     */
    public static final long SAMPLE_TOWN_ID = 1001;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds the sample town into the towns folder, loads it and waits for the end of loading.
     */
    public static File loadSampleTown(File townsFolder) throws Exception {
        File town = TownBuilder.build(SAMPLE_TOWN, townsFolder);
        Configuration.setTownsFolder(townsFolder);
        // The listener is added before loadTown, so the geometry callback cannot fire before
        // anyone counts it.
        final CountDownLatch loaded = new CountDownLatch(1);
        Configuration.addTownListener(new TownListener() {
            @Override
            public void onTownGeometryLoaded() {
                loaded.countDown();
            }
        });

        assertTrue(Configuration.loadTown(RuntimeEnvironment.getApplication(), SAMPLE_TOWN_ID));
        // Geometry being loaded does not mean loading has finished, so the loop below polls
        // isLoading for at most 500 × 10 ms = 5 s.
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && Configuration.isLoading(); i++) {
            Thread.sleep(10);
        }
        assertFalse(Configuration.isLoading());
        return town;
    }

    @Test
    public void findsAndLoadsABuiltTown() throws Exception {
        File towns = temp.newFolder();
        File town = loadSampleTown(towns);

        // The descriptor built from town.bin must equal the one found by the folder search, and
        // the search must find only that one.
        List<TownDescriptor> found = Configuration.searchForTowns(towns);
        assertEquals(Collections.singletonList(new TownDescriptor(new File(town, "town.bin"))), found);
        TownDescriptor chosen = Configuration.getChosenTown();
        assertEquals(found.get(0), chosen);
        assertEquals(SAMPLE_TOWN_ID, chosen.getTownId());
        assertEquals("Образцовск", chosen.getTownName());
        assertEquals("3", chosen.getVersion());
        assertEquals("+375", Configuration.getChosenTownCountryPhoneCode());
        assertEquals("http", Configuration.getProtocol());
        assertEquals("sampletown.test:8766", Configuration.getDomain());
        assertEquals("fts_street_en", Configuration.getFtsManager().getFtsLocaleData(Locale.US)
                .getElement(FtsElement.Type.STREET).getStrategies().get(0).getTableName());

        // organization 201 stands in building 101 (3068100, 7116100), the offset is (3068000, 7116000)
        Pin pin = Configuration.getPinHash().get(201L);
        assertEquals(100, pin.getX());
        assertEquals(100, pin.getY());
        int branches = 0;
        // The group of organization 201 is counted by iterating it; the three branches are 201,
        // 202 and 203.
        for (Pin branch : Configuration.getPinHash().groupOf(pin)) {
            branches++;
        }
        assertEquals(3, branches);
        assertFalse(Configuration.loadLastTown(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aTownThatFailsToLoadLetsTheNextLoadRun() throws Exception {
        File towns = temp.newFolder();
        // The town folder is built as usual, then its database is overwritten with text so that
        // loading must fail.
        File db = new File(TownBuilder.build(SAMPLE_TOWN, towns), "db");
        Files.write(db.toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        Configuration.setTownsFolder(towns);
        // Configuration keeps its state in static fields across tests, so the chosen town is
        // cleared before this load.
        Configuration.resetTown();

        // loadTown still answers true, so the failure must come up during loading, and the loop
        // then waits for loading to end.
        assertTrue(Configuration.loadTown(RuntimeEnvironment.getApplication(), SAMPLE_TOWN_ID));
        for (int i = 0; i < 500 && Configuration.isLoading(); i++) {
            Thread.sleep(10);
        }
        assertFalse(Configuration.isLoading());
        // A clean load of a fresh copy must run and finish, which shows the failed load left
        // nothing blocking the next one.
        loadSampleTown(temp.newFolder());
    }

    @Test
    public void tellsACorruptedTownDatabase() throws Exception {
        File towns = temp.newFolder();
        TownBuilder.build(SAMPLE_TOWN, towns);
        Configuration.setTownsFolder(towns);
        // An untouched build is the baseline, which must not count as corrupted.
        assertFalse(Configuration.getInstance().isTownDatabaseCorrupted(SAMPLE_TOWN_ID));

        towns = temp.newFolder();
        File db = new File(TownBuilder.build(SAMPLE_TOWN, towns), "db");
        // Opens the built database through Android SQLite under Robolectric and drops one table,
        // leaving a valid file with missing contents.
        SQLiteDatabase writable = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        writable.execSQL("DROP TABLE db_version");
        writable.close();
        Configuration.setTownsFolder(towns);
        assertTrue(Configuration.getInstance().isTownDatabaseCorrupted(SAMPLE_TOWN_ID));

        towns = temp.newFolder();
        db = new File(TownBuilder.build(SAMPLE_TOWN, towns), "db");
        // The third case is a file that is not a database at all.
        Files.write(db.toPath(), "not a database, only some text in its place".getBytes(StandardCharsets.UTF_8));
        Configuration.setTownsFolder(towns);
        assertTrue(Configuration.getInstance().isTownDatabaseCorrupted(SAMPLE_TOWN_ID));
    }
}
