/*
 * Renders map layers into an off-screen bitmap over one or more passes and keeps a second bitmap
 * holding the last completed frame. renderComplete calls render until a pass reports the layers
 * are done. It notifies listeners after each unfinished pass and once at the end. Each pass sets
 * the world transformation from the current view and then chooses a full redraw, a restart for a
 * changed view, or a continuation of the layers already started. update redraws given world areas
 * with the same pass loop. resize must create the bitmaps before anything is drawn.
 */
package ru.pellatec.view.impl.render;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pellatec.spatial.geometry.RectToolkit;
import ru.pellatec.system.RectCachedList;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.impl.render.layer.LayerRenderer;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

public class MapRenderer {

	private static final int BACKGROUND_COLOR = 0xFFE2E8ED;
	private final List<MapRendererListener> listeners = new ArrayList<MapRendererListener>();
	private final RectF fullExtent = new RectF();
	private final RectF renderingBounds = new RectF();
	/**
	 * Both bitmaps are replaced together by recreateImages. getImage hands the working bitmap to
	 * callers outside this object's lock.
	 */
	private volatile RenderedBitmap image;
	private volatile RenderedBitmap cachedImage;
	private final CachedRender cachedRender = new CachedRender();
	private final LayersRenderingState layersRenderingState = new LayersRenderingState();
	private final RectCachedList dirtyRects = new RectCachedList(4);
	private final LayerRenderer layerRenderer = new LayerRenderer();
	/**
	 * Stays -1 until the first resize, so recreate does nothing before then.
	 */
	private int savedWidth = -1;
	private int savedHeight = -1;
	private float viewHeight;

	public synchronized void renderComplete(RectF mapViewExtent, Rect maxViews) {
		// The same view object is passed on every pass, so listeners that update it during
		// notification change what the next pass renders.
		while (render(mapViewExtent, maxViews)) {
			notifyAboutIteration();
		}
		notifyAboutEndOfRendering();
	}

	private void notifyAboutIteration() {
		for (MapRendererListener listener : listeners) {
			listener.onMapCompleteRenderingIterationDone();
		}
	}

	private void notifyAboutEndOfRendering() {
		for (MapRendererListener listener : listeners) {
			listener.onMapCompleteRenderingDone();
		}
	}

	private boolean render(RectF renderingCurrentView, Rect renderingMaxViewport) {
		if (notValid() || RectToolkit.isNotValid(renderingCurrentView)) {
			return false;
		}

		// The flags are read and then cleared. A request that arrives after this point sets them
		// again for a later pass.
		boolean fullRender = RenderControl.isFullRender();
		RenderControl.resetRender();
		// Pixels per world unit; for example, an 800-pixel image over a view 400 units wide gives
		// 2.
		float multiplyFactorX = image.width() / renderingCurrentView.width();
		float multiplyFactorY = image.height() / renderingCurrentView.height();
		image.toRenderableBounds(renderingCurrentView);
		cachedRender.normalizeBounds(renderingCurrentView, multiplyFactorX, multiplyFactorY);
		WorldTransformation.initialize(multiplyFactorX,
				-multiplyFactorY,
				-renderingCurrentView.left,
				-renderingCurrentView.bottom);

		if (fullRender) {
			renderingBounds.set(renderingCurrentView);
			return renderAll(renderingCurrentView, renderingMaxViewport);
		}
		// A view that differs from the last rendered bounds restarts layer state. CachedRender
		// then fills the dirty list with the whole screen and records the offset of the cached
		// bounds.
		if (!RectToolkit.isSame(renderingCurrentView, renderingBounds)) {
			renderingBounds.set(renderingCurrentView);
			resetRender(renderingMaxViewport);
			Rect rectFromCache = cachedRender.dirtyRects(dirtyRects, WorldTransformation.matrix());
			if (rectFromCache != RectToolkit.EMPTY_RECT) {
				image.canvas().drawBitmap(cachedImage.bitmap(),
						cachedRender.getOffsetX(),
						cachedRender.getOffsetY(),
						null);
				if (cachedRender.getOffsetX() == 0 && cachedRender.getOffsetY() == 0) {
					return false;
				}
			}
		}

		// With an unchanged view, rendering continues from the saved layer state.
		return renderInternal(renderingCurrentView);

	}

	private void resetRender(Rect renderingMaxViewport) {
		fullExtent.set(renderingMaxViewport);
		layersRenderingState.reset();
		layerRenderer.resetRendering();
	}

	private boolean renderAll(RectF renderingCurrentView, Rect renderingMaxViewport) {
		resetRender(renderingMaxViewport);
		// Clears the cached bounds and marks the whole canvas dirty before rendering.
		cachedRender.reset();
		dirtyRects.clear();
		dirtyRects.add(0, 0, image.canvas().getWidth(), image.canvas().getHeight());
		return renderInternal(renderingCurrentView);
	}

	private boolean renderInternal(RectF renderingCurrentView) {
		// The background is painted only while no layer has started (index -1), so continuing
		// passes keep the layers already drawn.
		if (layersRenderingState.currentLayerIndex() == -1) {
			image.canvas().drawColor(BACKGROUND_COLOR);
		}
		// When every layer is done, the state is marked fully rendered, the bounds are remembered,
		// and the frame is copied into the cache bitmap. Otherwise true asks for another pass.
		if (layerRenderer.renderLayers(image.canvas(),
				viewHeight,
				layersRenderingState,
				dirtyRects)) {
			layersRenderingState.fullRendered();
			cachedRender.setBounds(renderingCurrentView);
			cachedImage.canvas().drawBitmap(image.bitmap(), 0, 0, null);
		} else {
			return true;
		}
		return false;
	}

	public RenderedBitmap getImage() {
		return image;
	}

	private boolean notValid() {
		return image == null;
	}

	public synchronized void recreate() {
		if (savedWidth < 0) {
			return;
		}
		recreateImages(savedWidth, savedHeight);
		RenderControl.fullRender();
	}

	public synchronized void resize(int width, int height) {
		// Bitmaps are reallocated only when none exist yet or the size changed.
		if (image == null || image.width() != width || image.height() != height) {
			recreateImages(width, height);
			savedWidth = width;
			savedHeight = height;
		}
	}

	private void recreateImages(int width, int height) {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (cachedImage != null) {
			cachedImage.recycle();
			cachedImage = null;
		}
		// The old bitmaps are recycled and a collection is suggested before two full-size bitmaps
		// are allocated.
		System.gc();
		image = BitmapFactory.instance.createBitmap(width, height);
		cachedImage = BitmapFactory.instance.createBitmap(width, height);
		// Setting screen bounds also resets the cached bounds.
		cachedRender.setScreenBounds(image.canvas().getWidth(), image.canvas().getHeight());
	}

	void setSelection(MapSelection selection) {
		layerRenderer.setSelection(selection);
	}

	synchronized void update(Collection<RectF> rects) {
		if (image != null) {
			// The forced-finish flag stays set for the whole redraw and is cleared after the final
			// notification.
			layersRenderingState.forceToFinish(true);
			prepareForRedraw();
			for (RectF rectF : rects) {
				// Each world area is mapped to pixels with the current matrix.
				markToRedraw(WorldTransformation.matrix().map(rectF));
			}
			RenderControl.resetRender();
			// Redraws against the last rendered bounds, clearing the render flags before each
			// further pass.
			while (renderInternal(renderingBounds)) {
				RenderControl.resetRender();
				notifyAboutIteration();
			}
			
			notifyAboutEndOfRendering();
			layersRenderingState.forceToFinish(false);
		}
	}

	private void prepareForRedraw() {
		layersRenderingState.reset();
		layerRenderer.resetRendering();
		cachedRender.reset();
		dirtyRects.clear();
		dirtyRects.add(0, 0, image.canvas().getWidth(), image.canvas().getHeight());
	}

	private void markToRedraw(RectF rectF) {
		if (!rectF.isEmpty()) {
			// Casting truncates, so 10.7 becomes 10.
			dirtyRects.add((int) rectF.left,
					(int) rectF.top,
					(int) rectF.right, 
					(int) rectF.bottom);
		}
	}

	public synchronized void setViewHeight(float view) {
		this.viewHeight = WorldTransformation.heightToVisibleHeight(view);
	}

	public synchronized void addListener(MapRendererListener mapRendererListener) {
		listeners.add(mapRendererListener);
	}
}
