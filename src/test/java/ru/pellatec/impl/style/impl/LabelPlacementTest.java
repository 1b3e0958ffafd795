/*
 * Builds a map holding four lines on layer 15 that all carry the same street name, using
 * GeometryLoaderTest. The last style in z-order is rendered with LabelDecorator onto a 540 by 960
 * canvas at scale 500, and the test then checks which labels placement kept. The first line's
 * label is kept. The second, 5 units off the first, is dropped, and so is the fourth, which runs
 * mostly off the left edge. The third's label may be kept only if its drawn bounds do not meet the
 * first's.
 */
package ru.pellatec.impl.style.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.Map;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.spatial.geometry.GeometryLoaderTest;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.system.SetOfLong;
import ru.pellatec.view.SimpleMapSelection;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class LabelPlacementTest {
    private static final String NAME = "Садовая улица";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void labelsArePlacedOnTheCanvasWithoutOverlapAtTheirDrawnSize() throws Exception {
        Map map = GeometryLoaderTest.load(GeometryLoaderTest.layer(temp.newFile(), 15,
                new Object[] {(short) 2, NAME, new float[] {170, 480, 270, 480}},
                new Object[] {(short) 2, NAME, new float[] {175, 485, 275, 485}},
                new Object[] {(short) 2, NAME, new float[] {270, 480, 370, 480}},
                new Object[] {(short) 2, NAME, new float[] {-100, 700, 20, 700}}));
        // Index size - 1 of the sorted list is the last style in z-order, the label style.
        StyledLayer labels = map.getSortedByZOrderAllLayerStyles().get(map.getAllLayerStyles().size() - 1);

        // one pixel a map unit, y upward
        WorldTransformation.initialize(1, -1, 0, -960);
        Canvas canvas = new Canvas(Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888));
        // The whole canvas is one dirty rect, so no label is skipped for lying outside a redrawn
        // area.
        RectCachedList dirty = new RectCachedList(1);
        dirty.add(0, 0, 540, 960);
        LayerDecoratorPaintingData data = new LayerDecoratorPaintingData();
        // Renders at scale 500 with nothing selected.
        data.set(canvas, dirty, 500, new LayersRenderingState(), new SimpleMapSelection(new long[0]));
        data.setLayer(labels);
        LabelDecorator decorator = new LabelDecorator();
        decorator.render(data);

        SetOfLong placed = new SetOfLong();
        decorator.placementApi.placed(placed);
        assertTrue(placed.contains(1));
        assertFalse(placed.contains(2));
        assertFalse(placed.contains(4));
        Paint drawn = new Paint();
        drawn.setTextAlign(Paint.Align.CENTER);
        // Uses the same text size the decorator takes at scale 500, so the measured bounds match
        // what was drawn.
        drawn.setTextSize(decorator.getCorrectTextSizeBy(500));
        Rect[] bounds = {new Rect(), new Rect()};
        Geometry geometry = new Geometry();
        for (int i = 0; i < 2; i++) {
            // Indexes 0 and 2 are the first and third lines.
            labels.reuse(geometry, 2 * i);
            geometry.labelBounds(canvas, drawn, WorldTransformation.matrix().values(), bounds[i]);
        }
        // The third line starts at x = 270, where the first ends. Whether or not its label fits, a
        // kept label must not overlap the first's.
        assertTrue(!placed.contains(3) || !Rect.intersects(bounds[0], bounds[1]));
    }
}
