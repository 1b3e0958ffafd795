package ru.pellatec.system;

import android.graphics.Rect;

/**
 * A read-only view of a Rect owned by someone else; it reflects later changes of that rect.
 */
public class ImmutableRectShell {
    private final Rect rect;

    public ImmutableRectShell(Rect rect) {
        this.rect = rect;
    }

    public int left() {
        return rect.left;
    }

    public int top() {
        return rect.top;
    }

    public int right() {
        return rect.right;
    }

    public int bottom() {
        return rect.bottom;
    }

    public float width() {
        return rect.width();
    }

    public float height() {
        return rect.height();
    }

    public Rect copyToRect() {
        return new Rect(rect);
    }
}
