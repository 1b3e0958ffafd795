/*
 * Draws a selection marker at a stored map point and moves that point whenever a selection is
 * detected. onSelectionDetected takes the point from the held pin, from the centre of the selected
 * envelope for a RouteStation geoobject, or else from the selection's base point. It then shows
 * the marker and invalidates rendering. render maps the point through the given matrix and draws
 * the marker with its bottom centre on it. setSelectedPin hides the chosen pin so the marker takes
 * its place, and the notifiable flag lets callers freeze the marker's position.
 */
package ru.pellatec.view.marker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.TopRender;
import ru.pellatec.view.impl.selection.SelectionDetectorListener;
import ru.pellatec.view.impl.selection.SelectionState;

public class MapMarker extends TopRender implements SelectionDetectorListener {

	private boolean displayed;
	private Pin selectedPin;
	private float x, y;
	/**
	 * While false, detected selections leave the marker's position and visibility untouched.
	 */
	private boolean notifiable = true;

	@Override
	public void render(Canvas canvas, MatrixEx relativeMatrix) {
		Context ctx = Mobile4geo.getAppContext();
		Resources res = ctx.getResources();
		if (res != null && this.displayed) {
			Drawable drawable = res.getDrawable(R.drawable.selection_marker);
			float w = drawable.getIntrinsicWidth();
			float h = drawable.getIntrinsicHeight();
			float[] pt = relativeMatrix.map(this.x, this.y);
			drawable.setBounds(0, 0, (int) w, (int) h);
			// originX and originY put the drawable's bottom centre on the mapped point: a 40 by 60
			// marker at (100, 200) is drawn from (80, 140).
			canvas.translate(this.originX(w, pt[0]), this.originY(h, pt[1]));
			drawable.draw(canvas);
			// Resets the canvas to the identity matrix so this translation does not carry into
			// later drawing.
			canvas.setMatrix(null);
		}
	}

	@Override
	public SelectionDetectorListener.Priority getSelectionDetectingPriority() {
		return SelectionDetectorListener.Priority.HIGHT;
	}

	@Override
	public boolean onSelectionDetected(SelectionState state, Context ctx) {
		if (this.notifiable) {
			Geoobject geoobject = state.getSelectedGeoobject();
			// A held pin's coordinates take precedence over anything the selection state reports.
			if (this.selectedPin != null) {
				this.x = this.selectedPin.getX();
				this.y = this.selectedPin.getY();
			}
			else if (geoobject != null && geoobject.getDtype().equals("RouteStation")) {
				Rect envelope = state.getSelectedEnvelope();
				// The sums are int, so halving truncates before the value is stored: left 10 and
				// right 15 give 12.
				this.x = (envelope.left + envelope.right) / 2;
				this.y = (envelope.top + envelope.bottom) / 2;
			}
			else {
				this.x = state.getBasePointX();
				this.y = state.getBasePointY();
			}
			this.show();
			RenderControl.invalidate();
		}
		return false;
	}

	public void show() {
		this.displayed = true;
	}

	public void hide() {
		this.displayed = false;
	}

	private float originX(float w, float x) {
		return x - w / 2f;
	}

	private float originY(float h, float y) {
		return y - h;
	}

	/**
	 * When a different pin is taken, the held one, if any, is made drawable again and the new one
	 * hidden, so the marker stands in for it.
	 */
	public void setSelectedPin(Pin pin) {
		if (this.selectedPin != pin) {
			if (this.selectedPin != null) this.selectedPin.setDrawable(true);
			if (pin != null) pin.setDrawable(false);
		}
		this.selectedPin = pin;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public Pin getSelectedPin() {
		return this.selectedPin;
	}

	public boolean isPinSelected() {
		return this.selectedPin != null;
	}

	public void dropPin() {
		this.setSelectedPin(null);
	}

	public boolean isNotifiable() {
		return this.notifiable;
	}

	public void setNotifiable(boolean notifiable) {
		this.notifiable = notifiable;
	}
}
