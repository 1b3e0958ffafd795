/*
 * Reads the raw layers style into a Map and checks the kinds of layer the town builder writes, as
 * the test name says. Every listed layer id has a style, and the styles sorted by z-order rise
 * strictly. The first style is ground, the last uses LabelDecorator, and railway uses
 * RailwayDecorator. Only buildings are selectable, and generalization sets in at 20000 for
 * buildings but not for ground.
 */
package ru.pellatec.impl.style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pellatec.R;
import ru.pellatec.impl.style.impl.LabelDecorator;
import ru.pellatec.impl.style.impl.RailwayDecorator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StyleTest {

    @Test
    public void everyKindTheBuilderWritesIsStyledInZOrderAtTheTownsScales() {
        Map map = new Map();
        map.readStyle(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.layers));
        List<StyledLayer> layers = map.getSortedByZOrderAllLayerStyles();

        // ground, park, water, buildings, streets, railway, points
        for (int layerId : new int[] {1, 2, 3, 13, 15, 16, 20}) {
            assertFalse(map.getLayerStyles(layerId).isEmpty());
        }
        assertEquals(1, layers.get(0).getLayerId());
        assertEquals(LabelDecorator.class, layers.get(layers.size() - 1).getDecorator());
        assertEquals(RailwayDecorator.class, map.getLayerStyles(16).get(0).getDecorator());
        for (int i = 0; i < layers.size(); i++) {
            StyledLayer layer = layers.get(i);
            // A strict increase means no two styles share a z-order, so drawing order is fixed.
            assertTrue(i == 0 || layers.get(i - 1).getZOrder() < layer.getZOrder());
            // Selectable exactly when the layer id is 13, the buildings layer.
            assertEquals(layer.getLayerId() == 13, layer.isSelectable());
            // the whole sample town and a close-up of one building
            assertFalse(layer.isGeneralized(3000));
            assertFalse(layer.isGeneralized(100));
        }

        StyledLayer buildings = map.getLayerStyles(13).get(0);
        // At 20000 buildings are generalized while the first, ground style is not.
        assertTrue(buildings.isGeneralized(20000));
        assertFalse(layers.get(0).isGeneralized(20000));
        // The last, label style shows labels from a scale denominator of 4000.
        assertEquals(4000, (int) layers.get(layers.size() - 1).getMinScaleLabelDenominator());
    }
}
