/*
 * Tapping a pin lists the organizations at that pin in the card. Opening the launch menu then
 * brings the card to minimum, and a short fast upward drag that starts on the tab strip still
 * raises it, here to medium. The setup is shared with BuildingCardTest.
 */
package ru.pellatec.mapactivity;

import android.content.Intent;
import android.graphics.Rect;
import android.support.design.widget.TabLayout;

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
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;

import static org.junit.Assert.assertEquals;
import static ru.pellatec.mapactivity.LaunchMenuTest.card;
import static ru.pellatec.mapactivity.LaunchMenuTest.idle;
import static ru.pellatec.mapactivity.LaunchMenuTest.texts;

/**
 * The card's rules on the sample town: what a pin tap lists, how the launch menu moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFrames.class, qualifiers = "w360dp-h640dp-hdpi")
public class CardRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void leave() {
        LaunchMenuTest.leaveMap();
    }

    @Test
    public void aPinTapListsItsGroupAndTheLaunchMenuTabsMoveTheCard() throws Exception {
        MapActivity activity = LaunchMenuTest.openMap(temp.newFolder(), new Intent(MapActivity.INTENT_SHOW_LAST_POSITION));
        MapFrames.attach((MapView) activity.findViewById(R.id.map_view));
        MapFrames.next(null);
        // Map coordinates of a pin, not a building, so the card starts with the "Organizations
        // here" heading.
        BuildingCardTest.tapMap(activity, 620, 72);
        assertEquals(Arrays.asList("Organizations here", "+", "Mama Pizza"), texts(card(activity)));

        activity.findViewById(R.id.launch_menu).performClick();
        idle();
        assertEquals(Expansion.MINIMUM, activity.getInfoCardBehaviorController().getExpansion());
        Rect tabs = new Rect();
        // The drag starts at the centre of the tab strip's visible rect, so the touch begins on
        // the tabs rather than on the card's edge.
        LaunchMenuTest.find(card(activity), TabLayout.class).getGlobalVisibleRect(tabs);
        float x = tabs.centerX();
        float y = tabs.centerY();
        BuildingCardTest.touch(activity, 10, x, y, x, y - 40, x, y - 80, x, y - 120);
        assertEquals(Expansion.MEDIUM, activity.getInfoCardBehaviorController().getExpansion());
    }
}
