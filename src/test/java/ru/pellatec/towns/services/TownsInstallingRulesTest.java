/*
 * Robolectric tests that install one sample town through TownsInstallingService against the sample
 * server rule. They check that versions compare as integers when an update is offered and when a
 * pending install is applied at launch. They also check that a failed download, a corrupt archive
 * and a cancel each end the install with exactly one failure reason and no installed town.
 * install() starts the service with the town descriptor in its intent. An InstallRecorder created
 * beforehand collects the callbacks, and assertFailsWith waits on its latch before checking the
 * failures and the towns folder.
 */
package ru.pellatec.towns.services;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.AppHost;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;
import ru.pellatec.towns.SampleTownsServer;
import ru.pellatec.towns.TownUpdateData;
import ru.pellatec.towns.UpdatableTownsReceiver;
import ru.pellatec.towns.ui.TownsActivity;
import townbuilder.SampleTowns;
import townbuilder.TownBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TownsInstallingRulesTest {
    /**
     * The path on which the sample server serves the town archive; the failure tests replace its
     * handler.
     */
    private static final String ARCHIVE = "/towns/sampletown.tar.lzma";

    @Rule
    public SampleTownsServer sample = new SampleTownsServer();

    /**
     * Requested at version 3, with the same id and name that writeTownBin writes.
     */
    private final TownDescriptor first = new TownDescriptor(1001, "Образцовск", "3");

    private TownsInstallingService install() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TownsInstallingService.class);
        intent.putParcelableArrayListExtra("ru.pellatec.towns.services.TownUpdateService.TOWNS_DESCRIPTORS_BUNDLE",
                new ArrayList<>(Collections.singletonList(first)));
        Configuration.init(RuntimeEnvironment.getApplication());
        // startCommand passes no flags and start id 1; get() returns the running service so a test
        // can bind to it.
        return Robolectric.buildService(TownsInstallingService.class, intent).create().startCommand(0, 1).get();
    }

    private void assertFailsWith(TownManipulationFailReason reason, InstallRecorder recorder) throws Exception {
        // Waits up to 60 s for onFinishedInstalling, so a stuck install fails the test instead of
        // hanging it.
        assertTrue(recorder.finished.await(60, TimeUnit.SECONDS));
        // Requires exactly one failure with that reason; no failure or a second one both fail the
        // test.
        assertEquals(Collections.singletonList(reason), recorder.failures);
        // No installed town may be left in the towns folder.
        assertTrue(Configuration.searchForTowns(sample.towns).isEmpty());
    }

    /**
     * Writes town.bin fields in order: the id as a long, the name as modified UTF-8, then the
     * version as an int.
     */
    private static void writeTownBin(File town, int version) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(town, "town.bin")))) {
            out.writeLong(1001);
            out.writeUTF("Образцовск");
            out.writeInt(version);
        }
    }

    @Test
    public void versionsCompareAsIntegers() throws Exception {
        Configuration.init(RuntimeEnvironment.getApplication());
        SampleTowns.buildVersion(SampleTowns.FIRST, 10, sample.archives);
        // The installed version is "9" and the served archive is version 10. As text, "10" sorts
        // before "9", so finding exactly one update shows the versions compare as integers.
        List<TownUpdateData> updates = new ArrayList<>(new UpdatableTownsReceiver().getUpdateDataFor(Collections.singletonList(new TownDescriptor(1001, "", "9"))));
        assertEquals(1, updates.size());
        assertEquals("10", updates.get(0).getTownDescriptor().getVersion());
        assertTrue(updates.get(0).getLink().endsWith("/sampletown-10.tar.lzma") && updates.get(0).getSize() > 0 && updates.get(0).getExtractedSize() > 0);
        // An installed version equal to the served one gives no update.
        assertTrue(new UpdatableTownsReceiver().getUpdateDataFor(Collections.singletonList(new TownDescriptor(1001, "", "10"))).isEmpty());

        // pending installs at a launcher start: the same version is kept, a higher one replaces
        File town = TownBuilder.build(SampleTowns.FIRST, sample.towns);
        writeTownBin(town, 9);
        // Each pass stages a pending install of the given version and marks the installed town
        // with a "kept" file, then launches the app. The marker survives only for the staged 9,
        // which equals the installed 9; the staged 10 replaces the town folder.
        for (int version : new int[] {9, 10}) {
            writeTownBin(TownBuilder.build(SampleTowns.FIRST, new File(Configuration.getInstallingTownsFolder(), "v" + version)), version);
            new File(town, "kept").createNewFile();
            AppHost host = new AppHost(System.out, null).launch();
            host.until(() -> host.activity() instanceof TownsActivity, "the towns screen");
            assertEquals(version == 9, new File(town, "kept").exists());
        }
        // After the pass with version 10, the installed town's town.bin reads 10.
        assertEquals("10", new TownDescriptor(new File(town, "town.bin")).getVersion());
    }

    @Test
    public void aFailedDownloadInstallsNothing() throws Exception {
        // A 404 with no body (length -1) makes the download fail.
        sample.server.handle(ARCHIVE, exchange -> exchange.sendResponseHeaders(404, -1));
        InstallRecorder recorder = new InstallRecorder();
        install();
        assertFailsWith(TownManipulationFailReason.DOWNLOADING_FAIL, recorder);
        // The installing folder is left empty, with no partial files.
        assertEquals(0, Configuration.getInstallingTownsFolder().list().length);
    }

    @Test
    public void aCorruptedArchiveInstallsNothing() throws Exception {
        // 4000 bytes from a fixed formula, served with status 200, so the download succeeds and
        // unpacking is the step that fails.
        byte[] corrupted = new byte[4000];
        for (int i = 0; i < corrupted.length; i++) {
            corrupted[i] = (byte) (i * 31 + i / 7);
        }
        sample.server.handle(ARCHIVE, exchange -> {
            exchange.sendResponseHeaders(200, corrupted.length);
            exchange.getResponseBody().write(corrupted);
        });
        InstallRecorder recorder = new InstallRecorder();
        install();
        assertFailsWith(TownManipulationFailReason.UNPACKING_FAIL, recorder);
        assertEquals(0, Configuration.getInstallingTownsFolder().list().length);
    }

    @Test
    public void cancelStopsTheInstall() throws Exception {
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Holds the first progress callback until the cancel message has been handled, so the
        // cancel arrives while the install is under way.
        InstallRecorder recorder = new InstallRecorder() {
            @Override
            public void onTownInstallingProgress(TownDescriptor town, int percent, String message) {
                progressed.countDown();
                try {
                    cancelled.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        TownsInstallingService service = install();
        assertTrue(progressed.await(60, TimeUnit.SECONDS));
        // The message goes through the messenger built on onBind's binder. Idling the main looper
        // runs its handler before the callback is released.
        new Messenger(service.onBind(null)).send(Message.obtain(null, 13257953, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the progress callback return and let the install go on.
        cancelled.countDown();
        // A cancel during the download is expected to be reported as DOWNLOADING_FAIL.
        assertFailsWith(TownManipulationFailReason.DOWNLOADING_FAIL, recorder);
    }
}
