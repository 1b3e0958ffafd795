package ru.pellatec.mapactivity;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pellatec.system.ConfigurationTest;
import ru.pellatec.view.MapView;
import ru.pellatec.view.viewport.ViewPort;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LastPositionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theMapReopensWhereItWasLeft() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
        Intent intent = new Intent(MapActivity.INTENT_SHOW_LAST_POSITION);
        ActivityController<MapActivity> first = Robolectric.buildActivity(MapActivity.class, intent).setup();
        ViewPort view = MapView.getViewPort();
        view.setHeight(300);
        view.moveTo(500, 400);
        first.pause().stop().destroy();
        view.fullExtent();

        Robolectric.buildActivity(MapActivity.class, intent).setup();
        assertEquals(500, view.getX());
        assertEquals(400, view.getY());
        assertEquals(300, view.getHeight(), 0);
    }
}
