package ru.pellatec.view.viewport;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.graphics.Rect;

import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.MapData;
import ru.pellatec.view.impl.render.RenderControl;

/**
 * The visible part of the world: a centre (x, y) and a height in world units; the width follows
 * from the aspect ratio of the map surface. The current view rect has top = minimum y. The centre
 * stays inside the limitation and the height between MIN_HEIGHT and the height that shows the
 * whole limitation. Every change repaints the map; the changes not named "WithoutAnimation
 * Cancelling" also stop a running animation.
 */
public class ViewPort {
    static final float MIN_HEIGHT = 50f;

    private static MapData sharedMapData;

    private final MapData mapData;
    private final Rect currentView = new Rect();
    private final ImmutableRectShell currentViewShell = new ImmutableRectShell(currentView);
    private final ViewPortLimitation limitation;
    private ViewPortAnimator animator;
    private int x;
    private int y;
    private float height;

    public ViewPort(MapData mapData) {
        this.mapData = mapData;
        sharedMapData = mapData;
        limitation = new ViewPortLimitation(new Runnable() {
            @Override
            public void run() {
                fullExtent();
            }
        });
    }

    /**
     * Height of the view, at the map surface's aspect ratio (the screen's before the surface has
     * a size), that shows a width × height area.
     */
    public static float calculateHeightOfViewWith(int width, int height) {
        MapData data = sharedMapData;
        if (data == null || data.getWidth() <= 0 || data.getHeight() <= 0) {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            return Math.max(height, (float) width * screen.heightPixels / screen.widthPixels);
        }
        return Math.max(height, (float) width * data.getHeight() / data.getWidth());
    }

    public ImmutableRectShell getCurrentView() {
        return currentViewShell;
    }

    public ViewPortLimitation getLimitation() {
        return limitation;
    }

    public synchronized float getHeight() {
        return height;
    }

    public synchronized int getX() {
        return x;
    }

    public synchronized int getY() {
        return y;
    }

    public synchronized ViewPortAnimator getAnimator() {
        if (animator == null) {
            animator = new ViewPortAnimator(this);
        }
        return animator;
    }

    public boolean isPositionReachable(int x, int y) {
        return limitation.contains(x, y);
    }

    public void onMapSizesChanged() {
        synchronized (this) {
            if (height > 0) {
                update();
                return;
            }
        }
        fullExtent();
    }

    public void scale(float factor) {
        getAnimator().forcedCancel();
        scaleWithoutAnimationCancelling(factor);
    }

    public void offsetCurrentView(int dx, int dy) {
        getAnimator().forcedCancel();
        synchronized (this) {
            set(x + dx, y + dy, height);
        }
    }

    public void setHeight(float height) {
        getAnimator().forcedCancel();
        setHeightWithoutAnimationCancelling(height);
    }

    public void moveTo(int x, int y) {
        getAnimator().forcedCancel();
        moveWithoutAnimationCancellingTo(x, y);
    }

    /**
     * Shows the whole limitation.
     */
    public void fullExtent() {
        getAnimator().forcedCancel();
        Rect extent = limitation.copy();
        synchronized (this) {
            set(extent.centerX(), extent.centerY(), calculateHeightOfViewWith(extent.width(), extent.height()));
        }
    }

    public synchronized void moveWithoutAnimationCancellingTo(int x, int y) {
        set(x, y, height);
    }

    public synchronized void setHeightWithoutAnimationCancelling(float height) {
        set(x, y, height);
    }

    public synchronized void scaleWithoutAnimationCancelling(float factor) {
        set(x, y, height * factor);
    }

    private void set(int x, int y, float height) {
        Rect extent = limitation.copy();
        float maxHeight = calculateHeightOfViewWith(extent.width(), extent.height());
        this.height = Math.max(MIN_HEIGHT, Math.min(maxHeight, height));
        this.x = limitation.clampX(x);
        this.y = limitation.clampY(y);
        update();
    }

    private void update() {
        float width = mapData.getHeight() > 0 ? height * mapData.getWidth() / mapData.getHeight() : 0;
        currentView.set(Math.round(x - width / 2), Math.round(y - height / 2),
                Math.round(x + width / 2), Math.round(y + height / 2));
        RenderControl.invalidate();
    }
}
