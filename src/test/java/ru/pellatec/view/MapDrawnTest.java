package ru.pellatec.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.rtree.BinRTree;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.ImmutableRectShell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class MapDrawnTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Opens the map screen of the sample town as the app does and returns its first frame.
     */
    public static MapActivity openMap(TemporaryFolder temp, Intent intent) throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        MapFrames.attach((MapView) activity.findViewById(R.id.map_view));
        return activity;
    }

    /**
     * Whether a pixel within 3 px of the map point (relative to the town's offset) has the colour.
     */
    public static boolean near(Bitmap frame, float x, float y, int rgb) {
        return near(frame, x, y, rgb, 12);
    }

    /**
     * Whether a pixel within 3 px of the map point has the colour, give or take the tolerance a
     * channel.
     */
    public static boolean near(Bitmap frame, float x, float y, int rgb, int tolerance) {
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        int px = Math.round((x - view.left()) * frame.getWidth() / (view.right() - view.left()));
        int py = Math.round((view.bottom() - y) * frame.getHeight() / (view.bottom() - view.top()));
        for (int i = Math.max(0, px - 3); i <= Math.min(frame.getWidth() - 1, px + 3); i++) {
            for (int j = Math.max(0, py - 3); j <= Math.min(frame.getHeight() - 1, py + 3); j++) {
                if (close(frame.getPixel(i, j), rgb, tolerance)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The map is drawn in RGB 565 (RenderControl.BITMAP_CONFIG), dithered, so colours are compared
     * within a tolerance.
     */
    private static boolean close(int color, int rgb, int tolerance) {
        return Math.abs(Color.red(color) - Color.red(rgb)) <= tolerance
                && Math.abs(Color.green(color) - Color.green(rgb)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(rgb)) <= tolerance;
    }

    @Test
    public void showsTheWholeTownInTheStyleColours() throws Exception {
        openMap(temp, new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        Bitmap frame = MapFrames.next("j7-town");

        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        android.graphics.Rect town = BinRTree.getExtent();
        assertTrue(view.left() <= town.left && view.right() >= town.right);
        assertTrue(view.top() <= town.top && view.bottom() >= town.bottom);
        assertTrue("ground", near(frame, 1350, 100, 0xF2EFE9));
        assertTrue("water", near(frame, 350, -72, 0x9CC3E6));
        assertTrue("park", near(frame, 250, 265, 0xB5D99C));
        assertTrue("street", near(frame, 480, 21, 0xFFFFFF));
        assertTrue("railway", near(frame, 700, 235, 0x6E6E6E));
        // points are drawn as thin rings, their colour blended with the ground
        assertTrue("point", near(frame, 1300, 150, 0xC0392B, 100));
        int pin = frame.getPixel(Math.round(frame.getWidth() * 0.59f), Math.round(frame.getHeight() * 0.505f));
        assertTrue("pin", Color.blue(pin) > Color.red(pin) + 80);
    }
}
