package ru.pellatec.view.impl.gestures;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.SpecifyEndPointFragment;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapData;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.ViewTransformation;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.viewport.ViewPort;
import ru.pellatec.view.viewport.ViewPortAnimation;

/**
 * Turns gesture callbacks into viewport moves and zooms, and tells every registered listener about
 * each one. The pinch methods at the bottom get their calls from the touch detectors, not from
 * GestureDetector.
 */
public abstract class GesturesHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private static final int MINIMUM_SPAN = 2;
    private static final float PINCH_SCALE_FACTOR = 1.01f;
    private SpecifyEndPointFragment specifyEndPointFragment;
    private final ViewPort viewPort;
    private final MapData mapData;
    private final List<GesturesHandlerListener> listeners;
    private float oldSpan;
    private boolean processLongPress;
    private static final int PROTRUSION_FROM_EVENT_CENTER = 30;
    private static final float DEFAULT_ZOOM_IN_SCALE = 0.75f;

    public GesturesHandler(ViewPort viewPort, MapData mapData) {
        this.viewPort = viewPort;
        this.mapData = mapData;
        listeners = new ArrayList<GesturesHandlerListener>(2);
        processLongPress = true;
        specifyEndPointFragment = new SpecifyEndPointFragment();
    }

    public boolean isProcessLongPress() {
        return processLongPress;
    }

    public void setProcessLongPress(boolean processLongPress) {
        this.processLongPress = processLongPress;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // A factor below 1 matches pinching apart, where oldSpan / span is also below 1.
        viewPort.scale(DEFAULT_ZOOM_IN_SCALE);
        for (GesturesHandlerListener listener : listeners) {
            listener.onZoom();
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        final float scaleX = getScaleX();
        final float scaleY = getScaleY();
        // Screen point to world units. World y runs upward, so y is measured from the bottom edge.
        // Example: 1000 world units over 500 px gives scaleX 2, so coords[0] = 100 becomes left +
        // 200.
        float[] coords = ViewTransformation.invertPoint(event.getX(), event.getY());
        ImmutableRectShell bounds = viewPort.getCurrentView();
        float x = coords[0] * scaleX + bounds.left();
        float y = bounds.bottom() - coords[1] * scaleY;

        // Converts the 30-unit screen half-size of the hit box into world units.
        int protrusionFromEventCenter = (int) (PROTRUSION_FROM_EVENT_CENTER * getWorldScale());

        // prepare selection bounds
        Rect selection = new Rect(
                (int) x - protrusionFromEventCenter,
                (int) y - protrusionFromEventCenter,
                (int) x + protrusionFromEventCenter,
                (int) y + protrusionFromEventCenter
        );
        MapView.getGeometrySelectionDetector().detectSelection(MapView.getActivity(), selection, event);
        return true;
    }

    private float getScaleY() {
        return viewPort.getCurrentView().height() / (float) mapData.getHeight();
    }

    private float getScaleX() {
        return viewPort.getCurrentView().width() / (float) mapData.getWidth();
    }

    private float getWorldScale() {
        return WorldTransformation.inverse().mapRadius(1f);
    }

    @Override
    public synchronized boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (GesturesHandlerListener listener : listeners)
            listener.onFling();

        // calculate effective velocity
        float pixelsPerSecondX = -(viewPort.getCurrentView().width() / mapData.getWidth() * velocityX / 10);
        float pixelsPerSecondY = viewPort.getCurrentView().height() / mapData.getHeight() * velocityY / 10;

        // create animation
        ViewPortAnimation animation = new ViewPortAnimation();
        animation.setOffsetX((int) pixelsPerSecondX);
        animation.setOffsetY((int) pixelsPerSecondY);
        animation.setInterpolation(new DecelerateInterpolator());

        // start animation
        MapView.getViewPort().getAnimator().start(animation);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so the later move and up events reach the detector.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Returning false leaves the follow-up events of a double tap unconsumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float[] coordinates = ViewTransformation.invertDistance(distanceX, distanceY);
        for (GesturesHandlerListener listener : listeners)
            listener.onScroll();

        final float scaleX = getScaleX();
        final float scaleY = getScaleY();

        int offsetX = Math.round(coordinates[0] * scaleX);
        int offsetY = Math.round(coordinates[1] * scaleY);
        // A move that rounds to zero skips the redraw but is still consumed.
        if (offsetX != 0 || offsetY != 0) {
            // Y is negated because screen y grows downward and world y grows upward.
            viewPort.offsetCurrentView(offsetX, -offsetY);
            RenderControl.invalidate();
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // While the flag is false, a long press only arms it and does nothing else: the first one
        // after a pinch is swallowed, because onPinchMoved clears the flag.
        if(!processLongPress) {
            processLongPress = true;
            return;
        }

        // Screen point to world coordinates. WorldOffset makes them absolute.
        float[] coordinates = WorldTransformation.inverse().map(e.getX(), e.getY());
        EndPoint ep = new EndPoint(EndPoint.SpecifyMethod.PICK_ON_MAP, coordinates[0] + WorldOffset.x(), coordinates[1] + WorldOffset.y(), null, 0L, true, false, null);
        specifyEndPointFragment.setEndPoint(ep);
        specifyEndPointFragment.show(MapActivity.getManager(), "tag");
    }

    public void addListener(GesturesHandlerListener listener) {
        listeners.add(listener);
    }

    public void onPinchStarted(float span) {
        oldSpan = span;
        for (GesturesHandlerListener listener : listeners)
            listener.onZoomStarted();
    }

    public void onPinchMoved(float span) {
        setProcessLongPress(false);
        float diff = oldSpan - span;
        float absDiff = Math.abs(diff);
        // Changes of 2 px or less are ignored without updating oldSpan, so slow drifts build up
        // until they pass the threshold.
        if (absDiff > MINIMUM_SPAN) {
            // Example: oldSpan 200, span 100 gives 2 * 1.01 = 2.02. Span 400 gives 0.5 / 1.01 ≈
            // 0.495. The factor always pushes the zoom further in the current direction.
            float value = oldSpan / span;
            float increasedScale;
            if (value > 1f) {
                increasedScale = value * PINCH_SCALE_FACTOR;
            } else {
                increasedScale = value / PINCH_SCALE_FACTOR;
            }
            viewPort.scale(increasedScale);
            for (GesturesHandlerListener listener : listeners)
                listener.onZoom();

            oldSpan = span;
        }
    }

    public void onPinchEnded() {
        for (GesturesHandlerListener listener : listeners)
            listener.onZoomEnded();
    }
}
