/*
 * Opens the index screen against the sample towns server and a market server that publishes the
 * built APK, then checks the app update flow. A version published just now raises no dialog. Once
 * it is republished three days earlier, the index shows the market-unavailable dialog, which leads
 * to ManualUpdateActivity; its download saves the APK and starts the package installer. Publishing
 * with no APK makes a new manual update screen show the downloading-fail reason and stay open.
 */
package ru.pellatec.indexscreen;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import host.AppHost;
import host.SignedArchives;
import ru.pellatec.R;
import ru.pellatec.indexscreen.notifications.ApplicationUpdateChecker;
import ru.pellatec.towns.SampleTownsServer;
import ru.pellatec.towns.services.TownManipulationFailReason;
import townsserver.MarketServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedArchives.class)
public class AppUpdateTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public SampleTownsServer sample = new SampleTownsServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper on each pass. It
     * then asserts the condition with the given message.
     */
    private static void waitUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void newerPublishedVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        sample.chooseFirstTown();
        SignedArchives.install(MarketServer.BUILT_APK);
        AppHost host = sample.host;
        try (MarketServer market = new MarketServer(sample.server)) {
            market.publish("1.1", new Date(), MarketServer.BUILT_APK);
            IndexScreenTest.openIndex(host);
            // After 100 host steps a release from today still raises no dialog.
            for (int i = 0; i < 100; i++) {
                host.step();
            }
            assertEquals(null, ShadowDialog.getLatestDialog());

            host.back();
            // The same version, now dated three days back, does lead to the prompt.
            market.publish("1.1", new Date(System.currentTimeMillis() - 3 * DAY), MarketServer.BUILT_APK);
            IndexScreenTest.openIndex(host);
            host.waitFor(app.getString(R.string.play_market_isnt_available));
            host.click(app.getString(R.string.exit_dialog_ok));
            host.until(() -> host.activity() instanceof ManualUpdateActivity, "the manual update screen");
            final ManualUpdateActivity manual = (ManualUpdateActivity) host.activity();
            manual.findViewById(R.id.button_download).performClick();
            waitUntil("installer started", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            File apk = ApplicationUpdateChecker.getSavePath();
            // The installer is pointed at the save path, and the file there holds exactly the
            // published APK bytes.
            assertEquals(apk.getPath(), installer.getData().getPath());
            assertArrayEquals(Files.readAllBytes(MarketServer.BUILT_APK.toPath()), Files.readAllBytes(apk.toPath()));
            assertEquals(100, ((ProgressBar) manual.findViewById(R.id.installing_progress)).getProgress());
            // On success the progress bar reaches 100 and the screen finishes.
            assertTrue(manual.isFinishing());

            market.publish("1.1", new Date(System.currentTimeMillis() - 3 * DAY), null);
            // Opened directly, without the dialog, after the market lists the version with no APK.
            final ManualUpdateActivity failing = Robolectric.buildActivity(ManualUpdateActivity.class).setup().get();
            failing.findViewById(R.id.button_download).performClick();
            final TextView message = (TextView) failing.findViewById(R.id.installing_message);
            waitUntil("failure shown", () -> TownManipulationFailReason.DOWNLOADING_FAIL.getReason().equals(message.getText().toString()));
            // On failure the screen stays open and shows the reason.
            assertFalse(failing.isFinishing());
        }
    }
}
