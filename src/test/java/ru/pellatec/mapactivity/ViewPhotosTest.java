/*
 * Checks that photos added from a building's card show on that address's card. The test taps the
 * building, adds two photos through the card's header buttons, and feeds each picked image through
 * the shadow content resolver. Upload results and thumbnails arrive off the main thread, so the
 * test polls the main looper until the success toast or the thumbnail shows. The photo service
 * object is opened in the test and closed in stopService after leaving the map.
 */
package ru.pellatec.mapactivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import photoservice.PhotoServiceStandIn;
import ru.pellatec.R;
import ru.pellatec.impl.photo.HessianTestRunner;
import ru.pellatec.impl.photo.UploadPhotoTest;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HessianTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class ViewPhotosTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Created inside the test and closed after it.
     */
    private PhotoServiceStandIn service;

    @After
    public void stopService() {
        LaunchMenuTest.leaveMap();
        service.close();
    }

    /**
     * The card's header row: its text, the thumbnail, "to here" and "add photo"; the photo strip
     * follows it.
     */
    private static ViewGroup header(MapActivity activity) {
        // Child 0 of the card view is the header; child 1 of the header holds the thumbnail, and
        // child 3 is the add-photo button.
        return (ViewGroup) ((ViewGroup) activity.getGeoobjectInfoCard().getView()).getChildAt(0);
    }

    @Test
    public void aPhotoAddedFromATappedBuildingsCardShowsOnItsAddressCard() throws Exception {
        service = new PhotoServiceStandIn();
        MapActivity activity = LaunchMenuTest.openMap(temp.newFolder(), new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        MapFrames.attach((MapView) activity.findViewById(R.id.map_view));
        MapFrames.next(null);
        // building 109 stands at (800, 400); the tap is off its centre
        BuildingCardTest.tapMap(activity, 808, 392);
        String uploaded = activity.getString(R.string.photo_upload_success);
        // Two uploads in turn, each under its own content uri, so the service receives two photos.
        for (int n = 0; n < 2; n++) {
            header(activity).getChildAt(3).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            Uri picked = Uri.parse("content://pictures/" + n);
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(UploadPhotoTest.photo()));
            ShadowToast.reset();
            // Only the low 16 bits of the started request code are passed, as that is the code the
            // card's own result handler looks for.
            activity.getGeoobjectInfoCard().onActivityResult(picker.requestCode & 0xffff, Activity.RESULT_OK,
                    new Intent().setData(picked));
            // another toast ("Following is off") may come first
            for (int i = 0; i < 1000 && !ShadowToast.showedToast(uploaded); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(ShadowToast.showedToast(uploaded));
        }

        // From the building card the test goes through an organization row to the address row,
        // whose started intent is delivered back to the same activity.
        OrganizationCardTest.row(activity, "Kaplya Fuel").performClick();
        LaunchMenuTest.idle();
        OrganizationCardTest.row(activity, "Mira Avenue, 4").performClick();
        activity.onNewIntent(shadowOf(activity).getNextStartedActivity());
        ViewGroup thumbnail = (ViewGroup) header(activity).getChildAt(1);
        for (int i = 0; i < 1000 && thumbnail.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        LaunchMenuTest.screenshot(activity, "address-card-photos");
        // The thumbnail bitmap must be 160 pixels wide, and the photo strip, under the card's
        // second child, must hold one view.
        assertEquals(160, ((BitmapDrawable) ((ImageView) thumbnail.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.getGeoobjectInfoCard().getView()).getChildAt(1)).getChildAt(0);
        assertEquals(1, strip.getChildCount());
    }
}
