/*
 * These tests start the app the way the launcher does, against a rule that serves sample towns.
 * One expects the map to reopen the previously chosen town at its last position. One expects the
 * loading screen to keep waiting when a permission request returns empty. One installs a newer
 * build of the chosen town through the installing service. It expects that build to be applied
 * only at the next start, leaving the installing folder empty.
 */
package ru.pellatec;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import host.AppHost;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.jni.Database;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.Configuration;
import ru.pellatec.towns.SampleTownsServer;
import ru.pellatec.towns.services.InstallRecorder;
import ru.pellatec.towns.services.TownsInstallingService;
import townbuilder.SampleTowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /**
     * The rule serves the sample towns, and its host is what the install test waits on.
     */
    @Rule
    public SampleTownsServer sample = new SampleTownsServer();

    /**
     * A new process of the app, started from the launcher, until it shows the map.
     */
    private AppHost restartToTheMap() {
        // Dropping the database connection and the chosen town held in memory keeps the launch
        // below from reusing this process's state.
        Database.disconnect();
        Configuration.resetTown();
        AppHost host = new AppHost(System.out, null).launch();
        host.until(() -> host.activity() instanceof MapActivity, "the map");
        return host;
    }

    @Test
    public void opensTheLastTownAtItsLastPosition() throws Exception {
        sample.chooseFirstTown();
        AppHost host = restartToTheMap();
        // This action is how the launcher start asks the map to restore its last position.
        assertEquals("ru.pellatec.mapactivity.MapActivity.INTENT_SHOW_LAST_POSITION", host.activity().getIntent().getAction());
        assertEquals(1001, Configuration.getChosenTown().getTownId());
    }

    @Test
    public void anInterruptedPermissionRequestKeepsTheStartWaiting() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.pellatec");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        // Empty permission and result arrays model a request interrupted before any answer; the
        // loading activity must not finish on it.
        loading.onRequestPermissionsResult(shadowOf(loading).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertFalse(loading.isFinishing());
    }

    @Test
    public void appliesAnUpdateOfTheChosenTownAtTheNextStart() throws Exception {
        File town = sample.chooseFirstTown();
        // Version 4 of the first town is built into the served archives while version 3 is
        // installed.
        SampleTowns.buildVersion(SampleTowns.FIRST, 4, sample.archives);
        InstallRecorder recorder = new InstallRecorder();
        Intent install = new Intent(RuntimeEnvironment.getApplication(), TownsInstallingService.class);
        install.putParcelableArrayListExtra("ru.pellatec.towns.services.TownUpdateService.TOWNS_DESCRIPTORS_BUNDLE",
                new ArrayList<>(Collections.singletonList(Configuration.getChosenTown())));
        RuntimeEnvironment.getApplication().startService(install);
        sample.host.until(() -> recorder.finished.getCount() == 0, "installed");
        // After the service finishes, the installed town file still reads version 3, so the update
        // is held back rather than applied over the open town.
        assertEquals("3", new TownDescriptor(new File(town, "town.bin")).getVersion());

        restartToTheMap();
        assertEquals("4", new TownDescriptor(new File(town, "town.bin")).getVersion());
        assertEquals("4", Configuration.getChosenTown().getVersion());
        // After the restart the installing folder holds no entries.
        assertFalse(Configuration.getInstallingTownsFolder().list().length > 0);
    }
}
