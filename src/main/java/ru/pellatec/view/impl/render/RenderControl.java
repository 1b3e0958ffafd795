/*
 * Static front end to a single rendering thread, created and started when this class initializes.
 * Requests set the volatile fullRender and renderTerminated flags and wake the thread while
 * holding its monitor. MapRenderer reads those flags and clears them with resetRender at the start
 * of each pass. The remaining methods delegate to the thread.
 */
package ru.pellatec.view.impl.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;

public class RenderControl {
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
	public static final long RENDER_TIME_LIMIT = 100;
	/**
	 * Set by fullRender and invalidate, and cleared only by resetRender.
	 */
	private static volatile boolean renderTerminated = false;
	private static volatile boolean fullRender = false;
	private static boolean fullRendered;
	private static final RenderingThread renderingThread = new RenderingThread();

	public static void fullRender() {
		// The request must be made while holding the monitor. It wakes the wait() in
		// RenderingThread.run.
		synchronized (renderingThread) {
			fullRender = true;
			renderTerminated = true;
			renderingThread.requestRender();
		}
	}

	/**
	 * Wakes the thread without forcing a full render, so the renderer may continue from its saved
	 * state.
	 */
	public static void invalidate() {
		synchronized (renderingThread) {
			renderTerminated = true;
			renderingThread.requestRender();
		}
	}

	public static RenderingThread getRenderingThread() {
		return renderingThread;
	}

	public static boolean isRenderTerminated() {
		return renderTerminated;
	}

	public static boolean isFullRender() {
		return fullRender;
	}

	public static boolean isFullRendered() {
		return fullRendered;
	}

	public static void setFullRendered(boolean fullRendered) {
		RenderControl.fullRendered = fullRendered;
	}

	/**
	 * Holding the thread's monitor orders this against request methods, so a request is not half
	 * applied.
	 */
	public static void resetRender() {
		synchronized (renderingThread) {
			renderTerminated = false;
			fullRender = false;
		}
	}

	public static void addTopRender(TopRender topRender) {
		renderingThread.addTopRender(topRender);
	}

	public static void recreate() {
		renderingThread.recreate();
	}

	public static Resources getResources() {
		return renderingThread.getResources();
	}

	public static Context getActiveContext() {
		return renderingThread.getActiveContext();
	}

	public static void setMapSize(int width, int height) {
		renderingThread.setMapSize(width, height);
	}

	public static void attachView(MapView mapView) {
		renderingThread.attachView(mapView);
	}

	public static void detachView(MapView mapView) {
		renderingThread.detachView(mapView);
	}

	public static void setSelection(MapSelection selection) {
		renderingThread.setSelection(selection);
	}

	/**
	 * Schedules the given areas for redraw and wakes up the rendering thread.
	 * 
	 * @param dirtyAreas
	 *            areas to redraw, in world coordinates
	 */
	public static void update(RectF... dirtyAreas) {
		// The areas are queued before the wake-up so the woken thread finds them. They are applied
		// only after its next complete map render.
		renderingThread.scheduleUpdateOf(dirtyAreas);
		synchronized (renderingThread) {
			renderingThread.requestRender();
		}
	}
}
