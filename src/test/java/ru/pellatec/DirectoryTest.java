/*
 * These tests drive the rubric directory under Robolectric on a sample town loaded into a
 * temporary folder. The first test opens each top-level group in turn until one holds the banks
 * rubric, then follows that rubric into a search screen and an organization card. It checks the id
 * handed to the card and the entry saved to search history. The second test checks how open and
 * closed group rows draw their arrow, list their children and indent their leaves.
 */
package ru.pellatec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.impl.search.ui.SearchResultHistoryCreator;
import ru.pellatec.impl.search.ui.SearchTest;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.tree.TagGroupArrayAdapter;
import ru.pellatec.tree.TreeElement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rubric directory on the sample town; it writes target/screenshots/directory.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTest {
    /**
     * Each test gets a fresh folder, deleted afterwards, so the sample town files do not carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void loadSampleTown() throws Exception {
        // The rubric and organization names matched below are Russian, so the app language is
        // switched before the town loads.
        Actions.changeApplicationLanguage(RuntimeEnvironment.getApplication(), "ru");
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    @Test
    public void groupsOpenInPlaceAndARubricListsItsOrganizations() throws Exception {
        TagGroupActivity activity = Robolectric.buildActivity(TagGroupActivity.class).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        ListAdapter rows = list.getAdapter();
        // With every group closed, group g sits at row g, so the loop's clicks at index g work
        // only because each group not holding the rubric is closed again.
        int groups = rows.getCount();
        int banks = -1;
        for (int g = 0; banks < 0; g++) {
            List<TreeElement> children = ((TreeElement) rows.getItem(g)).getChildren();
            list.performItemClick(null, g, g);
            // Opening group g inserts its children directly below it. A group with 3 children
            // turns N rows into N + 3, with the children at rows g+1 to g+3.
            assertEquals(groups + children.size(), rows.getCount());
            for (int c = 0; c < children.size(); c++) {
                assertSame(children.get(c), rows.getItem(g + 1 + c));
                if (children.get(c).toString().equals("Банки")) banks = g + 1 + c;
            }
            // The group holding the rubric is left open, so the screenshot shows it and its row
            // index stays valid for the click below.
            if (banks < 0) {
                list.performItemClick(null, g, g);
                assertEquals(groups, rows.getCount());
            }
        }
        SearchTest.screenshot(activity, "directory");

        // Clicking a leaf row starts a search activity rather than expanding anything; the shadow
        // hands back that started intent.
        list.performItemClick(null, banks, banks);
        SearchActivity rubric = SearchTest.open(shadowOf(activity).getNextStartedActivity());
        SearchTest.screenshot(rubric, "directory-rubric");
        Intent card = SearchTest.tap(rubric, SearchTest.rows(rubric).indexOf("Банк «Южный»"));
        // The default of 0 makes a missing id extra fail the assertion instead of passing
        // silently.
        assertEquals(212, card.getLongExtra("ru.pellatec.impl.CommonActivity.ID", 0));
        assertEquals("Банк «Южный»",
                new SearchResultHistoryCreator().create().getPrimaryFoundCategory().getFoundItems().get(0).getName());
    }

    @Test
    public void groupRowsShowWhetherTheyAreOpenAndTheirChildren() {
        TagGroupActivity activity = Robolectric.buildActivity(TagGroupActivity.class).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        // Group 0 is opened, so row 0 draws as open, its children fill rows 1 to n, and row n + 1
        // is the next group, still closed.
        list.performItemClick(null, 0, 0);
        List<TreeElement> children = ((TreeElement) list.getAdapter().getItem(0)).getChildren();
        View open = list.getAdapter().getView(0, null, list);
        View closed = list.getAdapter().getView(children.size() + 1, null, list);
        // The expected text is the children's toString values joined with ", ".
        assertEquals(TextUtils.join(", ", children), ((TextView) open.findViewById(R.id.subtags)).getText().toString());
        assertTrue(topRightOfIconDrawn(open));
        assertFalse(topRightOfIconDrawn(closed));
        // a leaf drawn before any group row, as in a list restored at a leaf, is indented the same
        View first = new TagGroupArrayAdapter(activity, R.layout.group_title, children).getView(0, null, list);
        // Compares the first child row inside the list with a row built by a fresh adapter over
        // the children alone.
        assertEquals(indent(list.getAdapter().getView(1, null, list)), indent(first));
    }

    private static int indent(View row) {
        // The cast requires the tags layout to carry margin layout parameters.
        return ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.tags_layout).getLayoutParams()).leftMargin;
    }

    /**
     * True for the down arrow of an open group, false for the right arrow of a closed one.
     */
    private static boolean topRightOfIconDrawn(View row) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.extension_icon)).getDrawable()).getBitmap();
        // Only the alpha of pixel (width − 2, 1) near the top right corner is tested, so the
        // arrow's colour does not matter. The drawable must be a BitmapDrawable.
        return Color.alpha(icon.getPixel(icon.getWidth() - 2, 1)) != 0;
    }
}
