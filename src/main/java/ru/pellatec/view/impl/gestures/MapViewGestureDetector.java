package ru.pellatec.view.impl.gestures;

import android.view.MotionEvent;

/**
 * Turns the touch events of the map view into GesturesHandler calls.
 */
public interface MapViewGestureDetector {
    boolean onTouchEvent(MotionEvent event);
}
