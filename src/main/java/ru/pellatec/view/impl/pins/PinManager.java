/*
 * Holds a copy of the loaded town's pins, refreshed on each town geometry load. Every frame it
 * draws those whose minimum bounds meet the screen. render stores the frame's matrix, so a later
 * tap is tested against the layout that was on screen. The pin list, matrix, screen rect and
 * selection are reached from both the render path and the tap path. They are guarded by a
 * copy-on-write list, locks on the matrix and the rect, and a volatile field.
 */
package ru.pellatec.view.impl.pins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pellatec.system.Configuration;
import ru.pellatec.system.TownListener;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.pins.draw.PinsDrawer;
import ru.pellatec.view.impl.pins.draw.TextualPinsDrawer;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.TopRender;
import ru.pellatec.view.impl.selection.SelectionDetectorListener;
import ru.pellatec.view.impl.selection.SelectionState;

/**
 * Draws the organisation pins over the map and finds the pin a tap hits. A tapped pin becomes
 * the selected one and the selection marker stands on it; a tap beside every pin drops it. The
 * pins are those of the loaded town.
 */
public class PinManager extends TopRender implements SelectionDetectorListener, TownListener {
    private final List<Pin> pins = new CopyOnWriteArrayList<Pin>();
    private final MatrixEx lastMatrix = new MatrixEx();
    private final Rect screen = new Rect();
    private PinsDrawer drawer;
    private volatile Pin selectedPin;

    /**
     * The town may already be loaded when this manager is created, so its pins are taken at once.
     * Otherwise the listener call delivers them later.
     */
    public PinManager() {
        Configuration.addTownListener(this);
        if (!Configuration.isLoading() && Configuration.getPinHash() != null) {
            onTownGeometryLoaded();
        }
    }

    @Override
    public void onTownGeometryLoaded() {
        setPins(Configuration.getPinHash().getPins());
    }

    /**
     * The selection is cleared together with the list, so a pin of the previous town cannot stay
     * selected.
     */
    public void setPins(List<Pin> newPins) {
        pins.clear();
        pins.addAll(newPins);
        selectedPin = null;
        RenderControl.invalidate();
    }

    public void setMapSize(int width, int height) {
        synchronized (screen) {
            screen.set(0, 0, width, height);
        }
    }

    @Override
    public void render(Canvas canvas, MatrixEx matrix) {
        // With no pins, lastMatrix is not updated, but onSelectionDetected rejects taps on its own
        // empty check.
        if (pins.isEmpty()) {
            return;
        }
        synchronized (lastMatrix) {
            lastMatrix.set(matrix);
        }
        List<Pin> visible = visiblePins(matrix);
        getDrawer().draw(canvas, matrix, visible, selectedPin);
    }

    private List<Pin> visiblePins(MatrixEx matrix) {
        // Each call works on a snapshot of the list, so bounds[i] always belongs to
        // visible.get(i). An empty screen rect, before setMapSize is first called, lets every pin
        // through.
        List<Pin> visible = new ArrayList<Pin>(pins);
        Rect[] bounds = getDrawer().calculateMinimumBoundsFor(visible, matrix);
        List<Pin> result = new ArrayList<Pin>(visible.size());
        synchronized (screen) {
            for (int i = 0; i < bounds.length; i++) {
                if (screen.isEmpty() || Rect.intersects(screen, bounds[i])) {
                    result.add(visible.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Synchronized so that the render and tap paths share one lazily created drawer.
     */
    private synchronized PinsDrawer getDrawer() {
        if (drawer == null) {
            drawer = new TextualPinsDrawer();
        }
        return drawer;
    }

    @Override
    public Priority getSelectionDetectingPriority() {
        return Priority.HIGHT;
    }

    @Override
    public boolean onSelectionDetected(SelectionState state, Context context) {
        // A state without a base point carries no tap position to test.
        if (pins.isEmpty() || state.getBasePointX() == null) {
            return false;
        }
        MatrixEx matrix;
        synchronized (lastMatrix) {
            matrix = new MatrixEx(lastMatrix);
        }
        List<Pin> current = new ArrayList<Pin>(pins);
        // The base point is in world coordinates. The stored matrix maps it into screen pixels,
        // the same space as the pin bounds.
        float[] tap = matrix.map(state.getBasePointX(), state.getBasePointY());
        Rect[] bounds = getDrawer().calculateMinimumBoundsFor(current, matrix);
        Pin hit = null;
        // the pin drawn last lies on top
        for (int i = bounds.length - 1; i >= 0 && hit == null; i--) {
            // Only pins that report isDrawable can be hit. With no hit, null is stored, which
            // clears both the selection and the marker's pin.
            if (current.get(i).isDrawable() && bounds[i].contains((int) tap[0], (int) tap[1])) {
                hit = current.get(i);
            }
        }
        selectedPin = hit;
        MapView.getMarker().setSelectedPin(hit);
        RenderControl.invalidate();
        return false;
    }
}
