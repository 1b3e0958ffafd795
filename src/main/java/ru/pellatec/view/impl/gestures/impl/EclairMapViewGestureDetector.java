package ru.pellatec.view.impl.gestures.impl;

import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.pellatec.view.impl.gestures.GesturesHandler;
import ru.pellatec.view.impl.gestures.MapViewGestureDetector;

/**
 * Detects pinches from raw pointer actions and hands single-pointer events to GestureDetector.
 */
class EclairMapViewGestureDetector implements MapViewGestureDetector {
    private GestureDetector gestureDetector;
    private GesturesHandler gesturesHandler;
    private boolean pinchMode = false;

    public EclairMapViewGestureDetector(GesturesHandler gesturesHandler) {
        gestureDetector = new GestureDetector(gesturesHandler);
        this.gesturesHandler = gesturesHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // The mask strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
        // pointer.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                return gestureDetector.onTouchEvent(event);
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // second pointer down: run once to initialise current span
                gesturesHandler.onPinchStarted(getCurrentSpan(event));
                pinchMode = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Zoom while in pinch mode, otherwise let the gesture detector handle the move.
                if (pinchMode) {
                    gesturesHandler.onPinchMoved(getCurrentSpan(event));
                    return true;
                } else
                    return gestureDetector.onTouchEvent(event);
            }
            // The last finger lifting, or a cancelled sequence, ends a pinch. The event is not
            // passed on, so it cannot become a tap or fling.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (pinchMode) {
                    gesturesHandler.onPinchEnded();
                    pinchMode = false;
                    return true;
                } else
                    return gestureDetector.onTouchEvent(event);
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (
                        pinchMode
                ) {
                    // Secondary pointer was lifted: the pinch is over.
                    gesturesHandler.onPinchEnded();
                    pinchMode = false;
                    return true;
                }
            }
        }
        // Pointer-up outside a pinch and every other action reach the detector here.
        return gestureDetector.onTouchEvent(event);
    }

    private float getCurrentSpan(MotionEvent event) {
        // Uses only pointers 0 and 1. It is called only after a second pointer went down and
        // before pinch mode ends.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
