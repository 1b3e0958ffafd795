/*
 * Gives the display density factor. It prefers the application context's resources and falls back
 * to the whole device's system resources while no application context is set.
 */
package ru.pellatec.system;

import android.content.Context;
import android.content.res.Resources;

import ru.pellatec.Mobile4geo;

/**
 * The display density factor (1 on mdpi, 2 on xhdpi).
 */
public final class Scaler {

    private Scaler() {
    }

    public static float getScale() {
        Context context = Mobile4geo.getAppContext();
        if (context != null) {
            return getScale(context);
        }
        // Resources.getSystem() reports the device display and carries no per-application
        // configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
