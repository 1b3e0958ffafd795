package ru.pellatec.view.impl.render;

import android.graphics.Canvas;

/**
 * Something drawn over the rendered map image, on an untransformed canvas; matrix maps world
 * coordinates to screen pixels.
 */
public abstract class TopRender {
    public abstract void render(Canvas canvas, MatrixEx matrix);
}
