package ru.pellatec.view.impl.pins.draw;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.MatrixEx;

/**
 * Draws pins on the screen; matrix maps world coordinates to screen pixels.
 */
public interface PinsDrawer {
    /**
     * Screen bounds of each pin as drawn, label included.
     */
    Rect[] calculateBoundsFor(List<Pin> pins, MatrixEx matrix);

    /**
     * Screen bounds of each pin without its label.
     */
    Rect[] calculateMinimumBoundsFor(List<Pin> pins, MatrixEx matrix);

    void draw(Canvas canvas, MatrixEx matrix, List<Pin> pins, Pin selectedPin);
}
