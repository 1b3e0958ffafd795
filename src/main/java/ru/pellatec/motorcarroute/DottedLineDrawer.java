package ru.pellatec.motorcarroute;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import ru.pellatec.view.impl.render.MatrixEx;

/**
 * Draws a line of dots between two screen points.
 */
public final class DottedLineDrawer {

	private DottedLineDrawer() {}

	/**
	 * Dots of the given radius are put every interval pixels from the start; the end point gets a
	 * dot too. The points are already in screen coordinates.
	 */
	public static void drawDottedLine(PointF from, PointF to, float dotRadius, float interval,
			Canvas canvas, Paint paint, MatrixEx matrix) {
		float dx = to.x - from.x;
		float dy = to.y - from.y;
		float length = (float) Math.hypot(dx, dy);
		if (interval > 0 && length > 0) {
			for (float passed = 0; passed < length; passed += interval) {
				canvas.drawCircle(from.x + dx * passed / length, from.y + dy * passed / length, dotRadius, paint);
			}
		}
		canvas.drawCircle(to.x, to.y, dotRadius, paint);
	}
}
