/*
 * Looks up a drawable by resource id through the application context's resources, so no activity
 * is needed.
 */
package ru.pellatec.system;

import android.graphics.drawable.Drawable;

import ru.pellatec.Mobile4geo;

/**
 * Loads drawables with the application context.
 */
public final class DrawableToolkit {

    private DrawableToolkit() {
    }

    public static Drawable get(int resId) {
        return Mobile4geo.getAppContext().getResources().getDrawable(resId);
    }
}
