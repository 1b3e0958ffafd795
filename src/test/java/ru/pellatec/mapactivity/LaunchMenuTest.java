/*
 * Shared harness for the map screen tests, plus a test of the launch menu. openMap loads the
 * sample town, sets up configuration and search history, builds MapActivity from the given intent
 * and keeps its controller. leaveMap, called after each test by every map test class, pauses that
 * screen. idle lets clock and background work catch up, and texts, find and card read what the
 * card shows. The test checks the menu's three tabs and rubric counts, taps rubrics, and checks
 * that the history tab lists visited rubrics newest first.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pellatec.R;
import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ConfigurationTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map screen on the sample town, as a user sees it: its visible texts, and screenshots under
 * target/ (MAP_SCREENS=1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchMenuTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds only the most recently opened screen, and leaveMap needs openMap to have run first in
     * the same test.
     */
    private static ActivityController<MapActivity> controller;

    /**
     * The screen is left, so the next test's screen is the only one shown.
     */
    @After
    public void leave() {
        leaveMap();
    }

    static void leaveMap() {
        controller.pause();
    }

    static MapActivity openMap(File towns, Intent intent) throws Exception {
        // The sample town must be on disk before Configuration.init reads it, and both setups must
        // run before the activity is built. Idling the looper runs whatever init posted before the
        // screen starts.
        ConfigurationTest.loadSampleTown(towns);
        // as LoadingActivity does at the start
        Configuration.init(RuntimeEnvironment.getApplication());
        SearchHistory.setContext(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        controller = Robolectric.buildActivity(MapActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
        MapActivity activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Lets a second pass on the clock and the background tasks end.
     */
    static void idle() throws Exception {
        // Each of the 10 rounds advances the main looper's clock by 100 ms and runs the tasks now
        // due. It then sleeps 20 ms of real time, so worker threads can post their results before
        // the next round.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the shown text views under the view, in layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // Depth-first and in child order, with a view's own text before its children's, so lists
        // come out in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static <T> T find(View view, Class<T> type) {
        // Returns the first match in depth-first order, the view itself included, or null if none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static View card(MapActivity activity) {
        return activity.getGeoobjectInfoCard().getView();
    }

    public static void screenshot(MapActivity activity, String name) throws Exception {
        // Screenshots are taken only when MAP_SCREENS is set. The file goes to target/ relative to
        // the working directory, and FileOutputStream throws if that folder does not exist.
        if (System.getenv("MAP_SCREENS") == null) return;
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void tapRubric(MapActivity activity, String name) throws Exception {
        activity.findViewById(R.id.launch_menu).performClick();
        idle();
        GridView grid = (GridView) card(activity).findViewById(R.id.rubrics_grid);
        // Grid cells read as the name, a newline and a count, such as "Banks\n2". Matching on name
        // plus newline keeps a short name from matching a longer one that starts with it. If no
        // cell matches, nothing is clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (texts(grid.getChildAt(i)).get(0).startsWith(name + "\n")) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                break;
            }
        idle();
    }

    @Test
    public void showsPopularRubricsTheirOrganizationsAndTheHistory() throws Exception {
        MapActivity activity = openMap(temp.newFolder(), new Intent());
        activity.findViewById(R.id.launch_menu).performClick();
        idle();
        screenshot(activity, "launch-menu");
        TabLayout tabs = find(card(activity), TabLayout.class);
        assertEquals(3, tabs.getTabCount());
        List<String> shown = texts(card(activity));
        assertEquals(Arrays.asList("Popular", "Rubrics", "History"), shown.subList(0, 3));
        // Popular rubrics show their organization counts inside the cell text.
        assertTrue(shown.toString(), shown.contains("Banks\n2") && shown.contains("Fuel\n1") && shown.contains("Car wash\n1"));

        tapRubric(activity, "Banks");
        assertEquals(Arrays.asList("Organizations here", "Severny Bank", "Yuzhny Bank"), texts(card(activity)).subList(0, 3));
        tapRubric(activity, "Fuel");
        assertEquals("Kaplya Fuel", texts(card(activity)).get(0));

        activity.findViewById(R.id.launch_menu).performClick();
        tabs.getTabAt(2).select();
        idle();
        shown = texts(card(activity));
        // History is tab 2. indexOf returns -1 for a missing text, so the check fails if Fuel is
        // absent, and it needs Fuel, visited later, listed before Banks.
        assertTrue(shown.toString(), shown.indexOf("Fuel") > 0 && shown.indexOf("Fuel") < shown.indexOf("Banks"));

        activity.findViewById(R.id.launch_menu).performClick();
        tabs.getTabAt(1).select();
        idle();
        // The Rubrics tab is browsed a level at a time: a category row, then a subcategory row,
        // which adds that rubric to the history.
        tapListRow(activity, "Food and drinks");
        tapListRow(activity, "Cafes");
        activity.findViewById(R.id.launch_menu).performClick();
        tabs.getTabAt(2).select();
        idle();
        screenshot(activity, "launch-menu-history");
        // The history rows' list, found through the Fuel row's parent, must start with the three
        // visited rubrics, newest first.
        assertEquals(Arrays.asList("Cafes", "Fuel", "Banks"), texts((View) listRow(activity, "Fuel").getParent()).subList(0, 3));
    }

    /**
     * The row of a list in the card that shows the text.
     */
    private static View listRow(MapActivity activity, String text) {
        View row = OrganizationCardTest.row(activity, text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return row;
    }

    private static void tapListRow(MapActivity activity, String text) throws Exception {
        View row = listRow(activity, text);
        ListView list = (ListView) row.getParent();
        // The row's position comes from the list itself, and the id is passed as 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }
}
