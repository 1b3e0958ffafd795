/*
 * Robolectric tests of the index screen: which screen each entry starts, the jump to the towns
 * screen when no town is chosen, and the database update against a sample towns server. The local
 * tests build the activity with start() and read the intents it fires through click(). The server
 * tests open the index through openIndex, which drives an AppHost from the map screen's menu, and
 * then poll the host until a condition holds. Both server tests first choose the server's first
 * town and build version 4 of it, so that the index offers an update.
 */
package ru.pellatec.indexscreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.AppHost;
import ru.pellatec.PreferencesActivity;
import ru.pellatec.R;
import ru.pellatec.TagGroupActivity;
import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.impl.search.ui.SearchActivityTemplate;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.RouteSearchActivity;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.IO;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.towns.SampleTownsServer;
import ru.pellatec.towns.services.TownsInstallingService;
import ru.pellatec.towns.ui.TownsActivity;
import townbuilder.SampleTowns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public SampleTownsServer sample = new SampleTownsServer();

    /**
     * Runs the main looper after the click so that work posted by the click handler has finished.
     * It then returns the next intent the activity started, or null if it started none; reading
     * the intent removes it from the queue, so each click sees only its own.
     */
    private static Intent click(IndexActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    static IndexActivity start() {
        // AsyncTasks now run inline on the calling thread, so background work started during setup
        // is done before the looper is idled and the screen is fully filled in.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void eachEntryStartsItsScreen() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        IndexActivity.IsMultiDirectoryApp = true;
        // The route entry follows the town's route files. With the public transport folder deleted
        // and the motorcar folder moved aside, the entry is INVISIBLE; after the motorcar folder
        // is moved back, a fresh start shows it. renameTo reports failure by returning false,
        // hence the asserts around it.
        File roads = Configuration.getChosenTownMotorcarRouteFilesFolder();
        File away = new File(temp.getRoot(), "roads");
        IO.deleteQuietly(Configuration.getChosenTownPublicTransportRouteFilesFolder());
        assertTrue(roads.renameTo(away));
        assertEquals(View.INVISIBLE, start().findViewById(R.id.route_search_layout).getVisibility());
        assertTrue(away.renameTo(roads));
        IndexActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_search_layout).getVisibility());

        assertEquals("Образцовск", ((TextView) activity.findViewById(R.id.town_title)).getText().toString());
        assertEquals(TagGroupActivity.class.getName(), click(activity, R.id.directory_layout).getComponent().getClassName());
        // The map entry asks the map screen to show the last position rather than a chosen object.
        Intent map = click(activity, R.id.map_layout);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("ru.pellatec.mapactivity.MapActivity.INTENT_SHOW_LAST_POSITION", map.getAction());
        ((TextView) activity.findViewById(R.id.search_box_edittext)).setText("кафе");
        // The search box does not search in place: it starts the search screen with the typed text
        // inside a SearchActivityTemplate extra.
        Intent search = click(activity, R.id.search_box_edittext);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("кафе", ((SearchActivityTemplate) search.getSerializableExtra(SearchActivity.EXTRA_TEMPLATE)).getSearchText());
        assertEquals(RouteSearchActivity.class.getName(), click(activity, R.id.route_search_layout).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), click(activity, R.id.preferences_button).getComponent().getClassName());
        assertEquals(TownsActivity.class.getName(), click(activity, R.id.towns_button).getComponent().getClassName());
    }

    @Test
    public void withNoTownChosenTheTownsScreenOpens() {
        // No town was loaded in this test, so the index starts the towns screen at once and
        // finishes itself.
        IndexActivity activity = start();
        assertEquals(TownsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The index screen as a user opens it: the launcher start shows the chosen town's map, whose
     * menu leads to the index.
     */
    static AppHost openIndex(AppHost host) {
        // A fresh host is launched and waits for the map. A host already inside the app, as on the
        // second call in the update test after back, opens the directory from its current screen's
        // menu instead.
        if (host.activity() == null) {
            host.launch().until(() -> host.activity() instanceof MapActivity, "the map");
        }
        host.menu(host.activity().getString(R.string.directory));
        host.until(() -> host.activity() instanceof IndexActivity, "the index screen");
        return host;
    }

    @Test
    public void baseUpdateInstallsTheOfferedVersionOfTheChosenTown() throws Exception {
        sample.chooseFirstTown();
        AppHost host = openIndex(sample.host);
        // Fifty host steps give the index's pending work time to run, so the INVISIBLE check that
        // follows is not just made too early.
        for (int i = 0; i < 50; i++) {
            host.step();
        }
        assertEquals(View.INVISIBLE, host.activity().findViewById(R.id.update_base).getVisibility());

        host.back();
        // A version 4 archive of the first town appears only now, so reopening the index must find
        // an update that the first visit did not.
        SampleTowns.buildVersion(SampleTowns.FIRST, 4, sample.archives);
        final View update = openIndex(host).activity().findViewById(R.id.update_base);
        host.until(() -> update.getVisibility() == View.VISIBLE, "the update button");
        host.click(host.activity().getString(R.string.update_database));
        host.waitFor(host.activity().getString(R.string.update_done_major));
        // The finished update leaves the progress dialog at 100 and hides the button until a newer
        // version appears.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertEquals(View.INVISIBLE, update.getVisibility());
        host.click(host.activity().getString(R.string.exit_dialog_ok));
        // The null check comes first so that the version is read only once a chosen town exists,
        // and the wait also needs loading to have ended.
        host.until(() -> Configuration.getChosenTown() != null && "4".equals(Configuration.getChosenTown().getVersion()) && !Configuration.isLoading(),
                "the chosen town loaded at version 4");
        assertEquals(ConfigurationTest.SAMPLE_TOWN_ID, Configuration.getChosenTown().getTownId());
        host.back();
        // Leaving the index must unbind every service connection that the update used.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void cancelDuringTheDownloadKeepsTheChosenTownAndItsUpdate() throws Exception {
        sample.chooseFirstTown();
        File archive = SampleTowns.buildVersion(SampleTowns.FIRST, 4, sample.archives);
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends headers for the full archive length but only the first half of the body. It then
        // signals the test and blocks, for at most 60 seconds, until the test cancels, before
        // sending the rest. The client is therefore mid-download, still expecting more bytes, when
        // cancel is pressed.
        sample.server.handle("/towns/" + archive.getName(), exchange -> {
            byte[] bytes = Files.readAllBytes(archive.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes, 0, bytes.length / 2);
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                cancelled.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
        });
        AppHost host = openIndex(sample.host);
        final View update = host.activity().findViewById(R.id.update_base);
        host.until(() -> update.getVisibility() == View.VISIBLE, "the update button");
        host.click(host.activity().getString(R.string.update_database));
        host.until(() -> requested.getCount() == 0, "half of the archive sent");
        host.click(host.activity().getString(R.string.cancel));
        // Released only after cancel is clicked, so the handler's second half goes to a download
        // already abandoned.
        cancelled.countDown();
        host.until(() -> !TownsInstallingService.isInstallingInProgress(), "the update ended");
        // A cancelled download keeps the installed version 3 and shows the update button again, so
        // the update can be retried.
        assertEquals("3", Configuration.getChosenTown().getVersion());
        assertEquals(View.VISIBLE, update.getVisibility());
    }
}
