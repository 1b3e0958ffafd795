package ru.pellatec.view.impl.gestures.impl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import ru.pellatec.view.impl.gestures.MapViewGestureDetector;

class FroyoMapViewGestureDetector implements MapViewGestureDetector {
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean actionWasProcessedByScaleGestureDetector = false;

    public FroyoMapViewGestureDetector(Context context, FroyoGesturesHandler gesturesHandler) {
        gestureDetector = new GestureDetector(gesturesHandler);
        scaleGestureDetector = new ScaleGestureDetector(context, gesturesHandler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so it can spot a second pointer.
        scaleGestureDetector.onTouchEvent(event);
        // Once a scale gesture begins, the flag keeps the rest of that touch sequence away from
        // GestureDetector until ACTION_UP or ACTION_CANCEL. Lifting one finger then causes no
        // scroll or fling.
        if (!scaleGestureDetector.isInProgress() && !actionWasProcessedByScaleGestureDetector) {
            return gestureDetector.onTouchEvent(event);
        }
        actionWasProcessedByScaleGestureDetector = true;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            actionWasProcessedByScaleGestureDetector = false;
        }
        return true;
    }
}
