/*
 * Robolectric tests of the map screen's card for a tapped building, on a fixed 360x640 dp hdpi
 * screen with MapFrames drawing the map. The helpers turn map points and views into timed touch
 * sequences sent to the screen's frame, and the other card tests reuse them. The test taps a
 * building and checks that the card lists its address and organizations. It then drags the card
 * between its expansion states and opens one organization from it.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import ru.pellatec.R;
import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController.Expansion;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pellatec.mapactivity.LaunchMenuTest.card;
import static ru.pellatec.mapactivity.LaunchMenuTest.idle;
import static ru.pellatec.mapactivity.LaunchMenuTest.texts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class BuildingCardTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void leave() {
        LaunchMenuTest.leaveMap();
    }

    /**
     * A finger on the map screen's frame: down at the first point, moved through the others one a
     * stepMillis, up at the last.
     */
    public static void touch(MapActivity activity, long stepMillis, float... xy) throws Exception {
        View frame = activity.findViewById(R.id.frameLayout);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // xy holds x,y pairs: the first pair is DOWN, the last is UP and all pairs between are
            // MOVE. With a single pair the index is both 0 and length-2, so only DOWN is sent and
            // the finger is never lifted.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i/2 is the pair's index, so each pair comes stepMillis after the previous one. For
            // example, the third pair (i=4) with stepMillis 10 is stamped down+20. The step length
            // therefore sets the drag's speed.
            MotionEvent event = MotionEvent.obtain(down, down + i / 2 * stepMillis, action, xy[i], xy[i + 1], 0);
            frame.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * A tap at a map point (relative to the town's offset).
     */
    static void tapMap(MapActivity activity, float x, float y) throws Exception {
        View map = activity.findViewById(R.id.map_view);
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        // Maps the viewport linearly onto the map view's pixels. For example, with the viewport
        // left at 0, right at 1000 and a view 720 px wide, x=500 gives map.getLeft()+360. The y
        // axis runs the other way: a point at view.bottom lands on the view's top pixel row, and
        // one at view.top lands on its bottom row.
        float px = map.getLeft() + (x - view.left()) * map.getWidth() / (view.right() - view.left());
        float py = map.getTop() + (view.bottom() - y) * map.getHeight() / (view.bottom() - view.top());
        // Two equal points, 50 ms apart, make a tap: DOWN then UP at the same spot.
        touch(activity, 50, px, py, px, py);
    }

    /**
     * A finger drag from the top of the card, at its smallest, to the middle of the screen.
     */
    public static void liftCard(MapActivity activity) throws Exception {
        View frame = activity.findViewById(R.id.frameLayout);
        float x = frame.getWidth() / 2f;
        // The drag grabs 10 px below the card's top edge, inside the card. It moves 30 px up, then
        // halfway to the middle, then to the middle. The last three equal pairs hold the finger
        // still for 400 ms before UP, so the drag ends at rest.
        float top = card(activity).getTop() + 10;
        float middle = frame.getHeight() / 2f;
        touch(activity, 200, x, top, x, top - 30, x, (top + middle) / 2, x, middle, x, middle, x, middle);
        assertEquals(Expansion.MEDIUM, activity.getInfoCardBehaviorController().getExpansion());
    }

    /**
     * The middle of the view, within the map screen's frame, where a finger reaches it.
     */
    public static float[] onScreen(MapActivity activity, View view) {
        View frame = activity.findViewById(R.id.frameLayout);
        int[] at = new int[2];
        int[] of = new int[2];
        view.getLocationInWindow(at);
        frame.getLocationInWindow(of);
        // Subtracting the frame's window location gives coordinates relative to the frame, which
        // is what touch() dispatches to. The assert checks only that the view is shown and that
        // its centre is vertically within the frame.
        float x = at[0] - of[0] + view.getWidth() / 2f;
        float y = at[1] - of[1] + view.getHeight() / 2f;
        assertTrue(y + " is off the screen", view.isShown() && y > 0 && y < frame.getHeight());
        return new float[] {x, y};
    }

    public static void tap(MapActivity activity, View view) throws Exception {
        float[] at = onScreen(activity, view);
        touch(activity, 50, at[0], at[1], at[0], at[1]);
    }

    @Test
    public void showsATappedBuildingAndMovesItsCard() throws Exception {
        MapActivity activity = LaunchMenuTest.openMap(temp.newFolder(), new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        MapFrames.attach((MapView) activity.findViewById(R.id.map_view));
        MapFrames.next(null);
        // Map coordinates of the building, in the same units as the viewport.
        tapMap(activity, 808, 392);
        LaunchMenuTest.screenshot(activity, "building-card");
        assertEquals(Arrays.asList("Mira Avenue, 4", "+", "Severny Bank", "Kaplya Fuel"), texts(card(activity)));
        assertEquals(Expansion.MINIMUM, activity.getInfoCardBehaviorController().getExpansion());

        liftCard(activity);
        View frame = activity.findViewById(R.id.frameLayout);
        float x = frame.getWidth() / 2f;
        float top = card(activity).getTop() + 10;
        // Fast 10 ms steps over 120 px upward raise the card from medium to maximum. The same drag
        // downward returns it to medium, not to minimum.
        touch(activity, 10, x, top, x, top - 40, x, top - 80, x, top - 120);
        assertEquals(Expansion.MAXIMUM, activity.getInfoCardBehaviorController().getExpansion());
        // The card's top is read again because the last drag moved it.
        top = card(activity).getTop() + 10;
        touch(activity, 10, x, top, x, top + 40, x, top + 80, x, top + 120);
        assertEquals(Expansion.MEDIUM, activity.getInfoCardBehaviorController().getExpansion());
        LaunchMenuTest.screenshot(activity, "building-card-medium");

        // Clicking an organization row replaces the building's card with that organization's card,
        // whose first texts are its name, description and address.
        OrganizationCardTest.row(activity, "Kaplya Fuel").performClick();
        idle();
        assertEquals(Arrays.asList("Kaplya Fuel", "Car wash and cafe", "Mira Avenue, 4"), texts(card(activity)).subList(0, 3));
    }
}
