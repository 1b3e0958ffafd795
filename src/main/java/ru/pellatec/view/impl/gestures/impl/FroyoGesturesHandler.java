/*
 * Feeds Android ScaleGestureDetector callbacks into the base pinch handling, passing the
 * detector's current finger span at the start and at each step. Returning true from onScaleBegin
 * lets the gesture go on, and returning true from onScale makes the detector measure the next step
 * from this span.
 */
package ru.pellatec.view.impl.gestures.impl;

import android.view.ScaleGestureDetector;

import ru.pellatec.view.MapData;
import ru.pellatec.view.impl.gestures.GesturesHandler;
import ru.pellatec.view.viewport.ViewPort;

class FroyoGesturesHandler extends GesturesHandler implements ScaleGestureDetector.OnScaleGestureListener {

    public FroyoGesturesHandler(ViewPort viewPort, MapData mapData) {
        super(viewPort, mapData);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        onPinchMoved(detector.getCurrentSpan());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        onPinchStarted(detector.getCurrentSpan());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        onPinchEnded();
    }
}
