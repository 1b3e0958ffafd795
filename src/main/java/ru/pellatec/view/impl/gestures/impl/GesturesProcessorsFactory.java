package ru.pellatec.view.impl.gestures.impl;

import android.content.Context;

import ru.pellatec.view.MapData;
import ru.pellatec.view.impl.gestures.GesturesHandler;
import ru.pellatec.view.impl.gestures.MapViewGestureDetector;
import ru.pellatec.view.viewport.ViewPort;

/**
 * Creates the gesture handler and the detector that feeds it.
 */
public final class GesturesProcessorsFactory {

    private GesturesProcessorsFactory() {
    }

    public static GesturesHandler createGesturesHandler(ViewPort viewPort, MapData mapData) {
        return new FroyoGesturesHandler(viewPort, mapData);
    }

    /**
     * A handler that takes ScaleGestureDetector callbacks gets that detector; any other detects
     * pinches from the raw pointer events.
     */
    public static MapViewGestureDetector createMapViewGestureDetector(Context context, GesturesHandler handler) {
        if (handler instanceof FroyoGesturesHandler) {
            return new FroyoMapViewGestureDetector(context, (FroyoGesturesHandler) handler);
        }
        return new EclairMapViewGestureDetector(handler);
    }
}
