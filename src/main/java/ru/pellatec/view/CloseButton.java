/*
 * Custom view that draws an X in a blue, anti-aliased stroke, centred in the view and sized from
 * its width.
 */
package ru.pellatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class CloseButton extends View {

	private float strokeWidth;

	private Paint strokePaint;
	private Paint fillPaint;

	public CloseButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set before init() because init reads it for the stroke paint.
		strokeWidth = 3;
		init();
	}

	public CloseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = 3;
		init();
	}

	public CloseButton(Context context) {
		super(context);
		strokeWidth = 3;
		init();
	}

	private void init() {
		strokePaint = new Paint();
		strokePaint.setColor(Color.parseColor("#0084d2"));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);

	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// Integer division is used here, so an odd width of 49 still centres at 24.
		PointF center = new PointF(w / 2, h / 2);
		// radius of circle
		float r = (float) (w / 2. - Math.floor(strokeWidth / 2.) - 1.);

		float deltaStroke = r / 3;

		canvas.drawLine(center.x - deltaStroke, center.y - deltaStroke, center.x + deltaStroke, center.y + deltaStroke,
				strokePaint);
		canvas.drawLine(center.x + deltaStroke, center.y - deltaStroke, center.x - deltaStroke, center.y + deltaStroke,
				strokePaint);
	}

}
