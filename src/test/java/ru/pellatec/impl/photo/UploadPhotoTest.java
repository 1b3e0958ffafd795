/*
 * Checks that UploadPhotoAsyncTask sends a photo picked for the selected building to the photo
 * service and reports the outcome as a toast. Before each test a PhotoServiceStandIn is created,
 * the sample town is loaded and building 101 is selected. The upload helper runs the task, pumps
 * the main looper until the task ends and returns the latest toast text, which each test compares
 * with a string resource. Stored photos are read back through the town's PhotoServiceV5 from
 * Configuration. The service is closed after each test; the size test also closes it midway to
 * reach the connection-failure message.
 */
package ru.pellatec.impl.photo;

import android.app.Activity;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import photoservice.PhotoServiceStandIn;
import ru.cyneza.photos.PhotoKey;
import ru.cyneza.photos.PhotoService;
import ru.cyneza.photos.PhotoServiceV5;
import ru.pellatec.R;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.GeoobjectByIdQuery;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.view.impl.selection.SelectionState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(HessianTestRunner.class)
public class UploadPhotoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Created before each test and closed in stopService; the size test has already closed it once
     * by then.
     */
    private PhotoServiceStandIn service;
    private Activity activity;
    private SelectionState building;

    @Before
    public void selectBuilding() throws Exception {
        service = new PhotoServiceStandIn();
        // Loading into a fresh folder makes the DatabaseHelper and Configuration calls below read
        // this test's own copy of the sample town.
        ConfigurationTest.loadSampleTown(temp.newFolder());
        activity = Robolectric.setupActivity(Activity.class);
        // building 101 stands at (3068100, 7116100), the town's offset is (3068000, 7116000)
        building = new SelectionState();
        building.setSelectedGeoobject(DatabaseHelper.executeOne(new GeoobjectByIdQuery(101)));
        // Worked numbers: 3068000 + 100 = 3068100 and 7116000 + 100 = 7116100, which are the
        // coordinates in the PhotoKey read back in the first test.
        building.setBasePosition(100, 100);
    }

    @After
    public void stopService() {
        service.close();
    }

    /**
     * The array is sized by available() and filled by one read.
     */
    public static byte[] photo() throws Exception {
        InputStream in = UploadPhotoTest.class.getResourceAsStream("photo.png");
        byte[] photo = new byte[in.available()];
        in.read(photo);
        return photo;
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), and idles the main looper on each pass so
     * the task's main-thread callbacks run. It stops once the task is FINISHED or cancelled. On
     * timeout it still returns whichever toast is latest.
     */
    private String upload(InputStream photo) throws Exception {
        UploadPhotoAsyncTask task = new UploadPhotoAsyncTask(activity, building, photo);
        task.execute();
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more pass runs main-thread work still queued when the loop stops, so a toast posted
        // as the task ends is shown before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void storesAPickedPhotoUnderTheBuildingsKey() throws Exception {
        byte[] photo = photo();
        // a provider's stream may tell no bytes available, or give a few a read
        InputStream[] picked = {new ByteArrayInputStream(photo), new ByteArrayInputStream(photo) {
            @Override
            public synchronized int available() {
                return 0;
            }
        }, new ByteArrayInputStream(photo) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }};
        // All three streams must give the success toast, so the task can rely neither on
        // available() nor on one read filling its buffer. All three go to building 101.
        for (InputStream stream : picked)
            assertEquals(activity.getString(R.string.photo_upload_success), upload(stream));

        PhotoServiceV5 proxy = Configuration.getPhotoServiceV5(ConfigurationTest.SAMPLE_TOWN_ID);
        // The key holds the building id and its absolute coordinates, not the base position set on
        // the selection.
        PhotoKey key = new PhotoKey(101, 3068100, 7116100);
        // Three uploads under one key give a count of 3, so a repeated upload adds a photo instead
        // of replacing one.
        assertEquals(picked.length, proxy.getPhotoCount(key));
        for (int i = 0; i < picked.length; i++) {
            InputStream stored = new URL(proxy.getPhoto(key, i)).openStream();
            byte[] served = new byte[photo.length];
            // A single read of the served URL must return the whole photo, including the copy that
            // was sent in 100-byte reads.
            assertEquals(photo.length, stored.read(served));
            assertArrayEquals(photo, served);
        }
        // Building 102 at the same coordinates has no photos, so the building id is part of the
        // lookup.
        assertEquals(0, proxy.getPhotoCount(new PhotoKey(102, 3068100, 7116100)));
    }

    @Test
    public void refusesPhotosOver20MegabytesAndReportsTheServiceDown() throws Exception {
        // The stream is empty yet claims 25,000,000 bytes, so the size message can only come from
        // available(). The task refuses it before reading any data.
        InputStream tooLarge = new ByteArrayInputStream(new byte[0]) {
            @Override
            public synchronized int available() {
                return 25000000;
            }
        };
        // 25,000,000 is above the limit whether 20 MB counts as 20,000,000 or 20,971,520 bytes.
        // The limit is formatted into the message as 20.0.
        assertEquals(String.format(activity.getString(R.string.photo_size_is_too_large), 20.0f), upload(tooLarge));
        // With the service closed, a photo that is valid and under the limit yields the
        // connection-problems message.
        service.close();
        assertEquals(activity.getString(R.string.photo_upload_connection_problems),
                upload(new ByteArrayInputStream(photo())));
    }
}
