package ru.pellatec.spatial.geometry;

import android.graphics.Rect;
import android.graphics.RectF;

public final class RectToolkit {

    /**
     * One shared instance; callers compare with it by identity.
     */
    public static final Rect EMPTY_RECT = new Rect();

    private RectToolkit() {
    }

    /**
     * True for an empty rect, a rect of zero or negative size, or one with a NaN edge.
     */
    public static boolean isNotValid(RectF rect) {
        return rect == null || Float.isNaN(rect.left) || Float.isNaN(rect.top) || Float.isNaN(rect.right)
                || Float.isNaN(rect.bottom) || !(rect.width() > 0) || !(rect.height() > 0);
    }

    public static boolean isSame(RectF first, RectF second) {
        return first.left == second.left && first.top == second.top && first.right == second.right
                && first.bottom == second.bottom;
    }

    /**
     * A new rect; an empty one when the two do not intersect.
     */
    public static RectF getIntersecionOf(RectF first, RectF second) {
        RectF result = new RectF();
        if (!first.isEmpty() && !second.isEmpty() && result.setIntersect(first, second)) {
            return result;
        }
        result.setEmpty();
        return result;
    }
}
