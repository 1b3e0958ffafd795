/*
 * Checks that SelectionStatePhotosEditor fills a SelectionState with the photos stored for the
 * selected geoobject. The test starts a PhotoServiceStandIn and sends it three uploads. It then
 * runs the editor on a state that selects geoobject 101 and compares the widths of the bitmaps it
 * gets; once the service is closed, a second run must give no photos.
 */
package ru.pellatec.view.impl.selection;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import photoservice.PhotoServiceStandIn;
import ru.cyneza.photos.PhotoBean;
import ru.cyneza.photos.PhotoKey;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.impl.photo.HessianTestRunner;
import ru.pellatec.impl.photo.UploadPhotoTest;
import ru.pellatec.system.ConfigurationTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(HessianTestRunner.class)
public class SelectionStatePhotosEditorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private PhotoServiceStandIn service;

    @After
    public void stopService() {
        service.close();
    }

    private void upload(long geoobjectId) throws Exception {
        PhotoBean bean = new PhotoBean();
        // Both coordinates are the same for every upload, so the uploads' keys differ only by the
        // geoobject id.
        bean.setKey(new PhotoKey(geoobjectId, 3068100, 7116100));
        bean.setArray(UploadPhotoTest.photo());
        service.sendPhotos(bean);
    }

    /**
     * Building 101 at (100, 100) from the town's offset.
     */
    private static SelectionState loaded() {
        SelectionState state = new SelectionState();
        state.setSelectedGeoobject(new Geoobject(101, "Building"));
        state.setBasePosition(100, 100);
        new SelectionStatePhotosEditor().edit(state);
        // Runs the work left queued on the main looper, so the photos are read only after it has
        // run.
        ShadowLooper.idleMainLooper();
        return state;
    }

    @Test
    public void loadsTheThumbnailThenTheOtherPhotosOfTheKeyAndNoneWithoutTheService() throws Exception {
        service = new PhotoServiceStandIn();
        ConfigurationTest.loadSampleTown(temp.newFolder());
        upload(101);
        upload(102);
        upload(101);

        List<Integer> widths = new ArrayList<>();
        for (Bitmap photo : loaded().getPhotos()) widths.add(photo.getWidth());
        // Only the two uploads for id 101 count: the first bitmap is 160 wide and the next 320,
        // and the upload for 102 adds none.
        assertEquals(Arrays.asList(160, 320), widths);

        // With the service closed, a new load must end with an empty list rather than a failure.
        service.close();
        assertTrue(loaded().getPhotos().isEmpty());
    }
}
