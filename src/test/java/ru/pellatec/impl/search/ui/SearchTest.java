/*
 * Exercises SearchActivity on the sample town through static helpers that SearchRulesTest reuses.
 * open builds an activity from an intent or a search template; rows reads the labels from the
 * results fragment's adapter; search types into the box and reads the rows again; tap clicks a row
 * and returns the intent that was started. setClock moves the default time zone so that time
 * filters see a chosen weekday and hour, and each test restores the zone afterwards. Native
 * graphics mode lets screenshot draw the real decor view into a PNG. The tests cover rows in two
 * languages, what a tap opens, the working-now and web-site filters, speech input, and the pins
 * shown on the map.
 */
package ru.pellatec.impl.search.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.ViewPortPositionsHistory;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.MatrixEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen on the sample town (stubs/townbuilder/sample-town.txt). Each test writes a
 * screenshot under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * The action expected on the intent started by tapping an organization row.
     */
    private static final String ORGANIZATION_BY_ID = "ru.pellatec.OrganizationActivity.SHOW_ORGANIZATION_BY_ID";
    /**
     * The extra that holds the tapped item's id. Organizations carry it as a long and geoobjects
     * as a string.
     */
    private static final String ID = "ru.pellatec.impl.CommonActivity.ID";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void loadSampleTown() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    public static SearchActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so results from the intent
        // are already listed when it returns.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    public static SearchActivity open(String text) {
        return open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchActivity.EXTRA_TEMPLATE, new SearchActivityTemplate(text, true)));
    }

    public static ListView list(SearchActivity activity) {
        // The results list is the view of the fragment placed at R.id.search_results.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.search_results).getView();
    }

    public static List<String> rows(SearchActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Each row is compared by its adapter item's toString, which is the text the test expects
        // to see.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    public static List<String> search(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_box_edittext)).setText(text);
        return rows(activity);
    }

    public static Intent tap(SearchActivity activity, int row) {
        // Clicks with no row view, using the row index as both the position and the id.
        list(activity).performItemClick(null, row, row);
        // Returns the next started activity's intent, or null if the tap started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        // Runs pending main-looper work first, so the decor is drawn in its current state.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Requires a laid-out activity, as createBitmap refuses a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Sets the default time zone so that the clock shows that day of this week and time.
     */
    public static void setClock(int day, int hour, int minute) {
        // Worked example: now is Wednesday 15:30 UTC and the target is Monday 9:45. DAY_OF_WEEK
        // moves within the calendar's current week, so then becomes that Monday at 9:45 with now's
        // seconds. The offset is -(2 days 5 h 45 min), and local time under the new zone reads
        // Monday 9:45.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar then = (Calendar) now.clone();
        then.set(Calendar.DAY_OF_WEEK, day);
        then.set(Calendar.HOUR_OF_DAY, hour);
        then.set(Calendar.MINUTE, minute);
        // The offset stays within about a week (604,800,000 ms), so it fits the int that
        // SimpleTimeZone takes.
        TimeZone.setDefault(new SimpleTimeZone((int) (then.getTimeInMillis() - now.getTimeInMillis()), "clock"));
    }

    @Test
    public void listsFoundItemsByCategoryAndTapsOpenThem() throws Exception {
        Actions.changeApplicationLanguage(RuntimeEnvironment.getApplication(), "ru");
        SearchActivity activity = open("Кофейня «Зерно»");
        List<String> coffee = Collections.singletonList("Кофейня «Зерно»");
        assertEquals(coffee, rows(activity));
        // A lower-case fragment of the name still finds the same single row.
        assertEquals(coffee, search(activity, "зерн"));
        screenshot(activity, "search-ru");
        // An organization row opens MapActivity with the organization action and id 201 as a long.
        Intent card = tap(activity, 0);
        assertEquals(MapActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(ORGANIZATION_BY_ID, card.getAction());
        assertEquals(201, card.getLongExtra(ID, 0));

        assertEquals(Collections.singletonList("Садовая улица"), search(activity, "Садовая"));
        screenshot(activity, "search-street");
        // A street row selects a geoobject instead, with id "12" as a string.
        Intent street = tap(activity, 0);
        assertEquals(MapActivity.INTENT_SELECT_GEOOBJECT, street.getAction());
        assertEquals("12", street.getStringExtra(ID));

        assertEquals(Collections.singletonList("Банки"), search(activity, "Банки"));
        // Tapping a rubric row starts an intent that opens another SearchActivity, which lists the
        // rubric's banks.
        SearchActivity rubric = open(tap(activity, 0));
        assertTrue(rows(rubric).containsAll(Arrays.asList("Банк «Северный»", "Банк «Южный»")));
        screenshot(rubric, "search-rubric");

        // Empty text lists nothing and keeps nothing_found hidden. Text that matches no row shows
        // it.
        assertEquals(Collections.emptyList(), search(activity, ""));
        assertEquals(View.GONE, activity.findViewById(R.id.nothing_found).getVisibility());
        assertEquals(Collections.emptyList(), search(activity, "Кофейня Волга"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nothing_found).getVisibility());

        Actions.changeApplicationLanguage(RuntimeEnvironment.getApplication(), "en");
        // After the language switch, a new activity finds and lists the English names.
        SearchActivity english = open("Zerno Coffee");
        assertEquals(Collections.singletonList("Zerno Coffee"), rows(english));
        assertEquals(Collections.singletonList("Zerno Coffee"), search(english, "coff"));
        screenshot(english, "search-en");
    }

    @Test
    public void filtersKeepOrganizationsOpenThenOrWithAWebSite() throws Exception {
        Actions.changeApplicationLanguage(RuntimeEnvironment.getApplication(), "ru");
        List<String> both = Arrays.asList("Банк «Северный»", "Банк «Южный»");
        List<String> north = Collections.singletonList("Банк «Северный»");
        setClock(Calendar.MONDAY, 9, 45);
        SearchActivity activity = open("Банк");
        assertEquals(both, rows(activity));
        View worksNow = activity.findViewById(R.id.filter_works_now);
        // At 9:45 both banks are open, so turning working-now on keeps both.
        worksNow.performClick();
        assertEquals(both, rows(activity));
        // The filter is turned off before the clock moves and on again afterwards. At 9:15 it
        // keeps only the north bank, so turning it on reads the current clock.
        worksNow.performClick();
        setClock(Calendar.MONDAY, 9, 15);
        worksNow.performClick();
        assertEquals(north, rows(activity));
        screenshot(activity, "search-works-now");
        worksNow.performClick();
        assertEquals(both, rows(activity));
        // With working-now off, the web-site filter also keeps only the north bank.
        activity.findViewById(R.id.filter_web_site).performClick();
        assertEquals(north, rows(activity));
    }

    @Test
    @Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
    public void speechRunsTheSearchAndTheMapShowsTheFoundPins() throws Exception {
        Activity index = Robolectric.buildActivity(Activity.class).setup().get();
        // The new SearchActivity is started from a plain host activity, and on opening it requests
        // speech recognition at once.
        SearchActivity.constructForSpeechRecognition(index);
        SearchActivity activity = open(shadowOf(index).getNextStartedActivity());
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The first recognized phrase becomes the search text and gives one English row.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Zerno"))));
        assertEquals(Collections.singletonList("Zerno Coffee"), rows(activity));
        // The speech button asks for recognition again.
        activity.findViewById(R.id.speech_button).performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // the map was last on another building: it comes back on the hits
        MapView.getGeoobjectSelector().moveToGeoobject(109, activity);
        // The position on building 109 is stored, so the map must move away from it to show the
        // hits.
        ViewPortPositionsHistory.memorizeViewPortPosition();
        activity.findViewById(R.id.on_the_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(MapActivity.INTENT_SEARCH_RESULTS_ON_MAP, map.getAction());
        // The map intent carries the search text, so the map can show the same hits.
        assertEquals("Zerno", map.getStringExtra(MapActivity.BUNDLE_SEARCH_BOX_TEXT));
        Bitmap pins = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // Organization pins are drawn with a new MatrixEx into a 1000 by 1000 bitmap. Pixels are
        // then read 3 above each pin's point.
        MapView.getOrganizationsPinManager().render(new Canvas(pins), new MatrixEx());
        for (long id : new long[] {201, 202, 203, 211}) {
            Pin pin = Configuration.getPinHash().get(id);
            int pixel = pins.getPixel(pin.getX(), pin.getY() - 3);
            // Pin 211 is not a hit for "Zerno", so nothing is drawn there. Hits 201, 202 and 203
            // leave a drawn pixel.
            if (id == 211) assertEquals(0, pixel);
            else assertNotEquals(0, pixel);
        }
        // The viewport comes from a MapActivity opened with the map intent and attached through
        // MapFrames. All three hits must lie strictly inside it.
        MapFrames.attach((MapView) Robolectric.buildActivity(MapActivity.class, map).setup().get().findViewById(R.id.map_view));
        ImmutableRectShell view = MapView.getViewPort().getCurrentView();
        for (long id : new long[] {201, 202, 203}) {
            Pin pin = Configuration.getPinHash().get(id);
            assertTrue(id + " in " + view.copyToRect(), pin.getX() > view.left() && pin.getX() < view.right()
                    && pin.getY() > view.top() && pin.getY() < view.bottom());
        }
    }
}
