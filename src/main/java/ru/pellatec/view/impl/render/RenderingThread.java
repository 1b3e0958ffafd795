/*
 * A daemon thread, started from its constructor, that owns a MapRenderer and draws onto the
 * attached view's surface. While the configuration reports loading, it redraws the loading screen
 * every 100 ms. Otherwise it renders the map, applies queued area updates, and then waits on its
 * own monitor until requestRender. renderMutex guards attachment, resizing and drawing, so the
 * surface holder cannot change mid-frame. As the renderer's listener, it posts the bitmap after
 * each pass with overlays drawn on top. It then refreshes the view and viewport objects the
 * renderer reads on its next pass.
 */
package ru.pellatec.view.impl.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pellatec.system.Configuration;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;

/**
 * Class handle an GUI events and call appropriate methods in MapRenderer class
 * in non-blocking way
 */
public class RenderingThread extends Thread implements MapRendererListener {
    /**
     * Set and cleared together under renderMutex by attachView and detachView.
     */
    private volatile MapView mapView;
    private volatile SurfaceHolder surfaceHolder;
    private final Object renderMutex = new Object();
    /**
     * A copy-on-write list lets other threads queue areas without taking renderMutex.
     */
    private final List<RectF> rectsToUpdate = new CopyOnWriteArrayList<RectF>();
    private final LoadingRender loadingRender;
    private final MapRenderer mapRenderer = new MapRenderer();
    private final Rect maxViewPort;
    private final RectF currentView;
    private final List<TopRender> topRenders;
    /**
     * Reused every frame to hold the world transform followed by the view transform.
     */
    private final MatrixEx combinedMatrix;
    /**
     * Bitmap filtering smooths the map image when the view matrix scales it.
     */
    private final Paint filterPaint;
    /**
     * Set by requestRender and taken by the run loop, both under this thread's monitor.
     */
    private boolean renderRequested;

    public RenderingThread() {
        this.mapRenderer.addListener(this);
        this.loadingRender = new LoadingRender();
        this.currentView = new RectF();
        this.maxViewPort = new Rect();
        this.topRenders = new CopyOnWriteArrayList<TopRender>();
        this.combinedMatrix = new MatrixEx();
        this.filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Daemon status keeps the thread from holding the process open. It starts inside the
        // constructor, so rendering begins as soon as RenderControl initializes.
        setDaemon(true);
        setName("Map rendering thread");
        start();
    }

    @Override
    public void run() {
        while (true) {
            // While loading, the spinner is redrawn every 100 ms. After that the map is drawn once
            // and the thread blocks until a render is requested; one requested during the pass
            // is not waited for.
            if (!Configuration.isLoading()) {
                renderMapScreen();
                synchronized (this) {
                    try {
                        while (!renderRequested) wait();
                        renderRequested = false;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                renderLoadingScreen();
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void renderLoadingScreen() {
        synchronized (renderMutex) {
            if (notValid()) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas can return null when the surface is not ready, and the frame is then
            // skipped.
            if (canvas != null) {
                loadingRender.render(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void renderMapScreen() {
        synchronized (renderMutex) {
            if (notValid()) {
                return;
            }
            mapRenderer.setViewHeight(MapView.getViewPort().getHeight());
            resetMaxViewPort();
            resetCurrentView();
            // Blocks until every layer is rendered, calling this listener back after each pass.
            mapRenderer.renderComplete(currentView, maxViewPort);
            // Pending area updates are applied only after the full render. Only the areas read here
            // are removed: one scheduled meanwhile waits for the next pass.
            if (!rectsToUpdate.isEmpty()) {
                List<RectF> rects = new ArrayList<RectF>(rectsToUpdate);
                mapRenderer.update(rects);
                // Removes only the entries copied above. New areas are appended at the end, so
                // they survive for the next pass.
                rectsToUpdate.subList(0, rects.size()).clear();
            }
        }
    }

    private void resetMaxViewPort() {
        ImmutableRectShell vm = MapView.getViewPort().getLimitation().getMaxViewPort();
        maxViewPort.set(vm.left(), vm.top(), vm.right(), vm.bottom());
    }

    private void resetCurrentView() {
        ImmutableRectShell vm = MapView.getViewPort().getCurrentView();
        currentView.set(vm.left(), vm.top(), vm.right(), vm.bottom());
    }

    @Override
    public void onMapCompleteRenderingIterationDone() {
        synchronized (renderMutex) {
            // Re-entering renderMutex is allowed because callbacks arrive from inside
            // renderMapScreen, which already holds it. Refreshing currentView here changes the
            // same object renderComplete passes to its next pass.
            postImageToSurface(mapRenderer.getImage(), true);
            resetCurrentView();
            resetMaxViewPort();
            mapRenderer.setViewHeight(MapView.getViewPort().getHeight());
        }
    }

    @Override
    public void onMapCompleteRenderingDone() {
        onMapCompleteRenderingIterationDone();
    }

    private void postImageToSurface(RenderedBitmap image,
            boolean topRenderNeeded) {
        // Nothing is drawn without a bitmap, with a recycled bitmap, or with a detached surface.
        if (image == null || image.bitmap().isRecycled()
                || surfaceHolder == null) {
            return;
        }
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            // The map bitmap is drawn through the view matrix. The canvas matrix is then cleared,
            // so overlays receive the combined world-to-screen matrix and draw in screen pixels.
            ViewTransformation.initialize(image);
            canvas.setMatrix(ViewTransformation.matrix());
            canvas.drawBitmap(image.bitmap(), 0, 0, filterPaint);
            if (topRenderNeeded) {
                combinedMatrix.set(WorldTransformation.matrix());
                combinedMatrix.postConcat(ViewTransformation.matrix());
                canvas.setMatrix(null);
                processTopRendering(canvas, combinedMatrix);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    private void processTopRendering(Canvas canvas, MatrixEx matrix) {
        // Iterates from last to first, so the earliest added overlay is drawn last and ends up on
        // top.
        for (int i = topRenders.size() - 1; i >= 0; i--) {
            topRenders.get(i).render(canvas, matrix);
        }
    }

    void setMapSize(int width, int height) {
        synchronized (renderMutex) {
            resizeMap(width, height);
        }
    }

    private void resizeMap(int width, int height) {
        mapRenderer.resize(width, height);
    }

    void attachView(MapView mapView) {
        synchronized (renderMutex) {
            this.mapView = mapView;
            this.surfaceHolder = mapView.getHolder();
        }
    }

    void detachView(MapView mapView) {
        synchronized (renderMutex) {
            // A detach for a view that is no longer attached is ignored, so it cannot clear a
            // newer attachment.
            if (this.mapView != mapView) {
                return;
            }
            this.mapView = null;
            this.surfaceHolder = null;
        }
    }

    private boolean notValid() {
        return mapView == null || surfaceHolder == null;
    }

    void addTopRender(TopRender topRender) {
        topRenders.add(topRender);
    }

    /**
     * Called under this thread's monitor.
     */
    void requestRender() {
        renderRequested = true;
        // notify needs this thread's monitor, and it wakes the run loop blocked in wait.
        notify();
    }

    Resources getResources() {
        synchronized (renderMutex) {
            return mapView != null ? mapView.getResources() : null;
        }
    }

    Context getActiveContext() {
        return mapView.getContext();
    }

    void recreate() {
        mapRenderer.recreate();
    }

    void setSelection(MapSelection selection) {
        mapRenderer.setSelection(selection);
    }

    void scheduleUpdateOf(RectF... dirtyAreas) {
        // Only queues the areas; RenderControl.update wakes the thread afterwards.
        this.rectsToUpdate.addAll(Arrays.asList(dirtyAreas));
    }

}
