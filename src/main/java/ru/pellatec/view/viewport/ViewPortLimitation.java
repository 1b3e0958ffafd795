package ru.pellatec.view.viewport;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import ru.pellatec.rtree.BinRTree;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.system.TownListener;

/**
 * The world area the viewport may show: the extent of the loaded town's geometry, or the whole
 * EPSG:3395 plane while no town geometry is loaded. A new extent is shown whole.
 */
public class ViewPortLimitation implements TownListener {
    private static final int WORLD_HALF_SIZE = 20037508;

    private final Rect maxViewPort = new Rect(-WORLD_HALF_SIZE, -WORLD_HALF_SIZE, WORLD_HALF_SIZE, WORLD_HALF_SIZE);
    private final ImmutableRectShell maxViewPortShell = new ImmutableRectShell(maxViewPort);
    private final Runnable onChange;

    ViewPortLimitation(Runnable onChange) {
        this.onChange = onChange;
        Configuration.addTownListener(this);
        // A town loaded before the map was first shown fires no event, so its extent is read here.
        if (!Configuration.isLoading()) {
            setExtent(BinRTree.getExtent());
        }
    }

    public ImmutableRectShell getMaxViewPort() {
        return maxViewPortShell;
    }

    @Override
    public void onTownGeometryLoaded() {
        setExtent(BinRTree.getExtent());
        new Handler(Looper.getMainLooper()).post(onChange);
    }

    private synchronized void setExtent(Rect extent) {
        if (extent.isEmpty()) {
            maxViewPort.set(-WORLD_HALF_SIZE, -WORLD_HALF_SIZE, WORLD_HALF_SIZE, WORLD_HALF_SIZE);
        } else {
            maxViewPort.set(extent);
        }
    }

    synchronized boolean contains(int x, int y) {
        return x >= maxViewPort.left && x <= maxViewPort.right && y >= maxViewPort.top && y <= maxViewPort.bottom;
    }

    synchronized int clampX(int x) {
        return Math.max(maxViewPort.left, Math.min(maxViewPort.right, x));
    }

    synchronized int clampY(int y) {
        return Math.max(maxViewPort.top, Math.min(maxViewPort.bottom, y));
    }

    synchronized Rect copy() {
        return new Rect(maxViewPort);
    }
}
