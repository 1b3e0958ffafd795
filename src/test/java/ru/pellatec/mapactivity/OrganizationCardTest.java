/*
 * Tests the organization card that the map screen shows when it is started with an organization
 * intent. They check its header and detail texts, and that its phone, site, mail and reviews rows
 * fire matching intents. They also check that its address and rubric rows switch the card, that a
 * branches row offers a context menu of the other addresses, and that an unknown id leaves the
 * card unchanged. A second test opens the card for every organization at a building directly. The
 * first test keeps a TownsServer on the towns folder for its whole run.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.pellatec.R;
import townsserver.TownsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pellatec.mapactivity.LaunchMenuTest.card;
import static ru.pellatec.mapactivity.LaunchMenuTest.idle;
import static ru.pellatec.mapactivity.LaunchMenuTest.texts;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OrganizationCardTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void leave() {
        LaunchMenuTest.leaveMap();
    }

    static TextView row(MapActivity activity, String text) {
        // Returns null when no shown or hidden text view has that exact text, and callers use the
        // result without checking.
        return find(card(activity), text);
    }

    private static TextView find(View view, String text) {
        // The whole text must match, including multi-line texts such as a phone number with its
        // note.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent organization(long id) {
        // The organization id travels as a long extra under that key.
        return new Intent("ru.pellatec.OrganizationActivity.SHOW_ORGANIZATION_BY_ID").putExtra("ru.pellatec.impl.CommonActivity.ID", id);
    }

    @Test
    public void showsAnOrganizationInANewMapScreenAndActsOnItsRows() throws Exception {
        File towns = temp.newFolder();
        // try-with-resources closes the server even when an assert fails.
        try (TownsServer server = new TownsServer(towns)) {
            MapActivity activity = LaunchMenuTest.openMap(towns, organization(205));
            LaunchMenuTest.screenshot(activity, "organization-card");
            List<String> shown = texts(card(activity));
            assertEquals(shown.toString(), Arrays.asList("Volga Restaurant", "Russian cuisine, live music", "Rechnaya Street, 2"), shown.subList(0, 3));
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("volga@volga.example", "volga.example", "Bars", "Restaurants",
                    "About the restaurant\nRussian cuisine since 1990", "Reviews\n12 reviews")));

            ShadowActivity shadow = shadowOf(activity);
            // The dial intent carries the number with spaces, brackets and dashes stripped,
            // keeping the leading plus.
            row(activity, "+375 (17) 34-56-78\nБронирование столиков").performClick();
            Intent dial = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+37517345678", dial.getDataString());
            row(activity, "volga.example").performClick();
            // A site shown without a scheme is opened as http.
            assertEquals("http://volga.example", shadow.getNextStartedActivity().getDataString());
            row(activity, "volga@volga.example").performClick();
            Intent mail = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:volga@volga.example", mail.getDataString());
            row(activity, "Reviews\n12 reviews").performClick();
            assertEquals("http://volga.example/reviews", shadow.getNextStartedActivity().getDataString());

            row(activity, "Rechnaya Street, 2").performClick();
            Intent all = shadow.getNextStartedActivity();
            assertEquals(MapActivity.INTENT_SHOW_ALL_ORGANIZATIONS, all.getAction());
            // Robolectric records started intents without starting them, so the intent is handed
            // to the same activity by hand.
            activity.onNewIntent(all);
            idle();
            assertEquals(Arrays.asList("Rechnaya Street, 2", "+", "Volga Restaurant"), texts(card(activity)));

            // The organization is reopened before each rubric row, because tapping a row replaces
            // the card.
            activity.onNewIntent(organization(205));
            idle();
            row(activity, "Bars").performClick();
            idle();
            // The Bars row leads back to a card headed by the same organization, while Restaurants
            // opens a list of three organizations.
            assertEquals("Volga Restaurant", texts(card(activity)).get(0));
            activity.onNewIntent(organization(205));
            idle();
            row(activity, "Restaurants").performClick();
            idle();
            assertEquals(Arrays.asList("Organizations here", "+", "Uyut Cafe", "Volga Restaurant", "Mama Pizza"), texts(card(activity)));

            activity.onNewIntent(organization(201));
            idle();
            // ContextMenuBuilder collects the items onCreateContextMenu adds for the branches row:
            // one per other branch, titled by its address. Invoking the second item switches the
            // card to that branch.
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            activity.onCreateContextMenu(menu, row(activity, "Other branches: 2"), null);
            assertEquals(2, menu.size());
            assertEquals("Sadovaya Street, 8", menu.getItem(0).getTitle().toString());
            assertEquals("Mira Avenue, 10", menu.getItem(1).getTitle().toString());
            ((MenuItemImpl) menu.getItem(1)).invoke();
            idle();
            LaunchMenuTest.screenshot(activity, "organization-branch");
            assertEquals(Arrays.asList("Zerno Coffee", "Coffee to go", "Mira Avenue, 10"), texts(card(activity)).subList(0, 3));

            // an id the town does not have leaves the card as it was
            activity.onNewIntent(organization(999));
            idle();
            assertEquals("Zerno Coffee", texts(card(activity)).get(0));
        }
    }

    @Test
    public void showsAllOrganizationsAtAnAddressInANewMapScreen() throws Exception {
        MapActivity activity = LaunchMenuTest.openMap(temp.newFolder(),
                new Intent(MapActivity.INTENT_SHOW_ALL_ORGANIZATIONS).putExtra(MapActivity.BUNDLE_BUILDING_ID, 107L));
        assertEquals(Arrays.asList("Rechnaya Street, 2", "+", "Volga Restaurant"), texts(card(activity)));
    }
}
