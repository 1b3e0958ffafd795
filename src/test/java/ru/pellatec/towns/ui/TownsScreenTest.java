/*
 * Robolectric tests of the towns screen, driven through the sample server rule's app host. They
 * cover listing, installing, opening, removing and updating towns, and retrying the list. rows()
 * reads the adapter items of the towns list each time it is called, so conditions passed to
 * host.until see the current screen. An item's class tells a downloadable town from an installed
 * one. Towns on disk are built with TownBuilder and read back through town.bin, and served
 * versions come from SampleTowns.buildVersion.
 */
package ru.pellatec.towns.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pellatec.R;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.Configuration;
import ru.pellatec.towns.SampleTownsServer;
import ru.pellatec.towns.services.InstallRecorder;
import ru.pellatec.towns.services.TownsInstallingService;
import townbuilder.SampleTowns;
import townbuilder.TownBuilder;
import townsserver.TownsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TownsScreenTest {
    private static final String FIRST = "Образцовск";

    @Rule
    public SampleTownsServer sample = new SampleTownsServer();

    private List<Object> rows() {
        ListView list = (ListView) sample.host.activity().findViewById(R.id.townsList);
        List<Object> rows = new ArrayList<>();
        // A missing list, as on another screen, gives no rows instead of an exception.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    private TownsAdapterTownElement row(String name) {
        for (Object row : rows()) {
            if (row instanceof TownsAdapterTownElement && ((TownsAdapterTownElement) row).getTownDescriptor().getTownName().equals(name)) {
                return (TownsAdapterTownElement) row;
            }
        }
        // Returns null when no town item has that name; instanceof on null is false, so callers
        // waiting on a row simply keep waiting.
        return null;
    }

    private String version(File town) throws Exception {
        // The version is read from the town folder's town.bin.
        return new TownDescriptor(new File(town, "town.bin")).getVersion();
    }

    @Test
    public void firstStartListsBothTownsToDownload() {
        // On a first start with nothing installed, both sample towns are offered for download.
        sample.host.launch().until(() -> rows().size() == 2, "two towns listed");
        for (String name : new String[] {FIRST, "Заречье"}) {
            assertTrue(row(name) instanceof TownsAdapterDownloadableTown);
        }
    }

    @Test
    public void installsAndOpensATown() {
        sample.host.launch().check(FIRST);
        // Created after the launch, so it records only the install that the click starts.
        List<Integer> progress = new InstallRecorder().progress;
        sample.host.click("Download");
        // Counts as installed once the row has the installed class and the version text "3" is on
        // screen.
        sample.host.until(() -> row(FIRST) instanceof TownsAdaptersInstalledTown && sample.host.find("3") != null, "installed");
        assertTrue(new File(sample.towns, "sampletown/db").isFile());
        assertFalse(progress.isEmpty());
        // The first percent must be at most 50, and after that the percents never fall and never
        // pass 100.
        assertTrue(progress.get(0) <= 50);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i) && progress.get(i) <= 100);
        }

        sample.host.click(FIRST);
        sample.host.until(() -> sample.host.activity() instanceof MapActivity, "the town's map");
        // Opening the installed town makes it the chosen town, id 1001.
        assertEquals(1001, Configuration.getChosenTown().getTownId());
    }

    @Test
    public void aScreenStoppedAsTheInstallEndsStaysUp() throws Exception {
        Configuration.init(RuntimeEnvironment.getApplication());
        // Built directly rather than through the host, so this screen can be paused and stopped
        // right after the service reports the end.
        ActivityController<TownsActivity> screen = Robolectric.buildActivity(TownsActivity.class).setup();
        InstallRecorder recorder = new InstallRecorder();
        Intent install = new Intent(RuntimeEnvironment.getApplication(), TownsInstallingService.class);
        install.putParcelableArrayListExtra("ru.pellatec.towns.services.TownUpdateService.TOWNS_DESCRIPTORS_BUNDLE",
                new ArrayList<>(Collections.singletonList(new TownDescriptor(1001, FIRST, "3"))));
        // The same request that install() makes in the rules test, started without binding.
        Robolectric.buildService(TownsInstallingService.class, install).create().startCommand(0, 1);
        assertTrue(recorder.finished.await(60, TimeUnit.SECONDS));
        // Stopped only after the install has finished; idling then runs whatever work is still
        // posted against the stopped screen. The test passes if nothing throws.
        screen.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void removesAnInstalledTownByItsContextMenu() throws Exception {
        File town = TownBuilder.build(SampleTowns.FIRST, sample.towns);
        // A town already on disk shows as installed, next to the other, downloadable town.
        sample.host.launch().until(() -> rows().size() == 2 && row(FIRST) instanceof TownsAdaptersInstalledTown, "listed");
        sample.host.longPress(FIRST);
        sample.host.click("Remove");
        // After removal the same town is offered for download again, and its folder is gone.
        sample.host.until(() -> row(FIRST) instanceof TownsAdapterDownloadableTown, "offered again");
        assertFalse(town.exists());
    }

    @Test
    public void retriesTheListOnceTheServerIsUp() throws Exception {
        URI server = URI.create(TownsServer.updateServer());
        sample.stop();
        try (Socket stopped = new Socket()) {
            // the port stays held, with nothing listening, so that no other run answers meanwhile
            stopped.setReuseAddress(true);
            stopped.bind(new InetSocketAddress(server.getHost(), server.getPort()));
            // With nothing answering on the port, the screen shows the retry text.
            sample.host.launch().waitFor(sample.host.activity().getString(R.string.retry));
        }
        // The socket is closed by now, freeing the port for the restarted server; a click on retry
        // then loads both towns.
        sample.start();
        sample.host.click(sample.host.activity().getString(R.string.retry));
        sample.host.until(() -> rows().size() == 2, "two towns listed");
    }

    private View rowView(String name) {
        // Climbs from the found text up to the ListView's direct child, the whole row. The text
        // must lie inside a list row.
        View row = sample.host.waitFor(name);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private String info(String name) {
        return ((TextView) rowView(name).findViewById(R.id.town_info)).getText().toString();
    }

    @Test
    public void offersAnUpdatePrecheckedAndReplacesTheTown() throws Exception {
        File town = TownBuilder.build(SampleTowns.FIRST, sample.towns);
        SampleTowns.buildVersion(SampleTowns.FIRST, 4, sample.archives);
        // Installed 3 and served 4 gives a row whose info starts with "3 → 4" and whose checkbox
        // is already checked.
        sample.host.launch().until(() -> info(FIRST).startsWith("3 → 4"), "update offered");
        assertTrue(((CheckBox) rowView(FIRST).findViewById(R.id.town_checkbox)).isChecked());
        sample.host.click("Download");
        sample.host.until(() -> info(FIRST).equals("4"), "update installed");
        assertEquals("4", version(town));
        // The update replaces the town in place: one town remains, and its town.bin says 4.
        assertEquals(1, Configuration.searchForTowns(sample.towns).size());
    }

    @Test
    public void reloadsTheChosenTownWithItsUpdate() throws Exception {
        // The chosen town is open on the map, and the update is started from the towns screen
        // opened over it.
        sample.chooseFirstTown();
        SampleTowns.buildVersion(SampleTowns.FIRST, 4, sample.archives);
        sample.host.launch().until(() -> sample.host.activity() instanceof MapActivity, "the town's map");
        TownsActivity.startBy(sample.host.activity());
        sample.host.until(() -> info(FIRST).startsWith("3 → 4"), "update offered");
        sample.host.click("Download");
        // The wait ends only when the chosen town reports version 4 and is no longer loading.
        sample.host.until(() -> Configuration.getChosenTown() != null && "4".equals(Configuration.getChosenTown().getVersion()) && !Configuration.isLoading(), "the chosen town reloaded");
        // The chosen town's directory on disk holds version 4.
        assertEquals("4", version(Configuration.getChosenTown().getTownDirectory()));
    }
}
