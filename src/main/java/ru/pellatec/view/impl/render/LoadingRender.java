/*
 * Draws the loading screen: a white background, the splash drawable centred on the canvas when
 * resources are available, and a status line near the bottom-left edge. The status line ends in a
 * spinner character that moves one of four frames per call, so repeated calls animate it.
 */
package ru.pellatec.view.impl.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.view.SizeToolkit;

public class LoadingRender {
	private int spinnerStep = 0;

	public void render(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		Resources resources = RenderControl.getResources();
		// Resources are null while no view is attached; then only the background and text are
		// drawn.
		if (resources != null) {
			Drawable splash = resources.getDrawable(R.drawable.splash);
			Rect bounds = new Rect(0, 0, splash.getIntrinsicWidth(), splash.getIntrinsicHeight());
			SizeToolkit.center(bounds, canvas.getWidth(), canvas.getHeight());
			splash.setBounds(bounds);
			splash.draw(canvas);
		}
		Paint textPaint = new Paint();
		textPaint.setARGB(255, 0, 0, 0);
		textPaint.setStyle(Paint.Style.FILL);

		// The step advances before drawing, so the first call shows frame 1 ("|"). The modulo
		// keeps the index in 0..3, so 3 wraps to 0.
		spinnerStep = (spinnerStep + 1) % 4;
		switch (spinnerStep) {
		case 0:
			// The baseline sits 5 pixels above the bottom edge, and the text starts 5 pixels from
			// the left.
			canvas.drawText(Mobile4geo.getAppContext().getString(R.string.geometry_load) + " \\",
					5,
					canvas.getHeight() - 5,
					textPaint);
			break;
		case 1:
			canvas.drawText(Mobile4geo.getAppContext().getString(R.string.geometry_load) + " |",
					5,
					canvas.getHeight() - 5,
					textPaint);
			break;
		case 2:
			canvas.drawText(Mobile4geo.getAppContext().getString(R.string.geometry_load) + " /",
					5,
					canvas.getHeight() - 5,
					textPaint);
			break;
		case 3:
			canvas.drawText(Mobile4geo.getAppContext().getString(R.string.geometry_load) + " --",
					5,
					canvas.getHeight() - 5,
					textPaint);
			break;
		}
	}

}
