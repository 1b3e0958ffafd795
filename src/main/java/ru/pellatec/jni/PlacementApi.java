package ru.pellatec.jni;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.system.RectCachedList;
import ru.pellatec.system.SetOfLong;

/**
 * Label placement for one frame: a label is accepted only when it lies on the canvas and
 * overlaps no label accepted before it in the same frame.
 */
public class PlacementApi {
    private final Rect canvas = new Rect();
    private final RectCachedList accepted = new RectCachedList(64);
    private final List<Long> acceptedIds = new ArrayList<Long>();
    private boolean opened;

    public void resize(int width, int height) {
        canvas.set(0, 0, width, height);
    }

    public void open() {
        accepted.clear();
        acceptedIds.clear();
        opened = true;
    }

    public void place(long geometryId, Rect screenBounds) {
        if (!opened) {
            throw new IllegalStateException("place called outside open and close");
        }
        if (screenBounds.isEmpty() || !canvas.contains(screenBounds)) {
            return;
        }
        for (Rect rect : accepted.list()) {
            if (Rect.intersects(rect, screenBounds)) {
                return;
            }
        }
        accepted.add(screenBounds.left, screenBounds.top, screenBounds.right, screenBounds.bottom);
        acceptedIds.add(geometryId);
    }

    /**
     * Replaces the content of out with the ids accepted since open.
     */
    public void placed(SetOfLong out) {
        out.clear();
        for (Long id : acceptedIds) {
            out.add(id);
        }
    }

    public void close() {
        opened = false;
    }
}
