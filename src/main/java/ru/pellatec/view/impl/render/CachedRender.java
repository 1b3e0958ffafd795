package ru.pellatec.view.impl.render;

import android.graphics.Rect;
import android.graphics.RectF;

import ru.pellatec.spatial.geometry.RectToolkit;
import ru.pellatec.system.RectCachedList;

/**
 * Remembers the world bounds of the last completely rendered frame and the screen size, and turns
 * those bounds into a pixel offset under the current matrix.
 */
public class CachedRender {
	private final RectF cachedBounds = new RectF();
	private final Rect screenBounds = new Rect();
	private final RectF mappedRectF = new RectF();
	private final Rect mappedRect = new Rect();
	private int offsetX;
	private int offsetY;

	/**
	 * This method returns dirty regions of image
	 * 
	 * @param dirty
	 *            output dirty region parameter
	 * @param matrix
	 *            transformation matrix
	 * @return always {@link RectToolkit#EMPTY_RECT}; the whole screen is marked dirty
	 */
	public Rect dirtyRects(RectCachedList dirty, MatrixEx matrix) {
		dirty.clear();
		// The top-left corner of the cached bounds, mapped by the current matrix, is where the
		// cached frame would land on screen.
		Rect offsetRect = map(cachedBounds, matrix);

		offsetX = offsetRect.left; 
		offsetY = offsetRect.top;
		dirty.add(screenBounds.left, screenBounds.top, screenBounds.right, screenBounds.bottom);

		return RectToolkit.EMPTY_RECT;
	}

	/**
	 * Always returns the same mappedRect instance, so read the result before calling map again.
	 * Edges are rounded to the nearest pixel, e.g. 10.5 becomes 11.
	 */
	public Rect map(RectF rectF, MatrixEx matrix) {
		matrix.mapRect(mappedRectF, rectF);
		mappedRect.set(Math.round(mappedRectF.left), 
				Math.round(mappedRectF.top), 
				Math.round(mappedRectF.right), 
				Math.round(mappedRectF.bottom));
		return mappedRect;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/**
	 * Reset cached rectangle. Call this method if user want to change current view .
	 */
	public void reset() {
		cachedBounds.setEmpty();
	}

	public void setBounds(RectF rectF) {
		cachedBounds.set(rectF);
	}

	public void setScreenBounds(int width, int height) {
		screenBounds.set(0, 0, width, height);
		// The old cached bounds no longer match a screen of a different size.
		reset();
	}

	public RectF getCachedBounds() {
		return this.cachedBounds;
	}

	public void normalizeBounds(RectF renderingCurrentView, float scaleX, float scaleY) {
		// Only a pure pan qualifies: width and height must both match within 0.1 world units.
		if ((Math.abs(cachedBounds.width() - renderingCurrentView.width()) < 0.1)
				&& (Math.abs(cachedBounds.height() - renderingCurrentView.height()) < 0.1)) {
			float offsetLeftDelta = cachedBounds.left - renderingCurrentView.left;
			float offsetTopDelta = cachedBounds.top - renderingCurrentView.top;
			// The cast truncates toward zero. Example: delta 0.35 at scale 10 gives a 3 px
			// correction, so the view shifts by 0.05 and the remaining 0.3 is exactly 3 px.
			int offsetLeftCorrection = (int) (offsetLeftDelta * scaleX);
			int offsetTopCorrection = (int) (offsetTopDelta * scaleY);
			// shift by the sub-pixel remainder so the view snaps to the cached pixel grid
			renderingCurrentView.offset(offsetLeftDelta - offsetLeftCorrection / scaleX,
					offsetTopDelta - offsetTopCorrection / scaleY);
		}
	}
}
