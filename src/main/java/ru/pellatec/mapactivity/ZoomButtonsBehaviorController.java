/*
 * Wires the zoom buttons to scale the shared view port, notify the location follower and redraw. A
 * HidingOnMaximumListener added to the card controller hides both buttons; onDestroy removes it.
 */
package ru.pellatec.mapactivity;

import android.view.View;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.view.MapView;
import ru.pellatec.view.following.UserLocationFollower;
import ru.pellatec.view.impl.render.RenderControl;

/**
 * The zoom buttons: scale the map as a double tap does and tell the follower; hidden while the
 * card covers the screen.
 */
public class ZoomButtonsBehaviorController {

	/**
	 * Zoom in scales by 0.75 and zoom out by 1/0.75, about 1.333; the two factors multiply to 1,
	 * so one press of each cancels.
	 */
	private static final float ZOOM_IN_SCALE = 0.75f;

	private final MovementBehaviorController controller;
	private final HidingOnMaximumListener hider;

	public ZoomButtonsBehaviorController(View zoomIn, View zoomOut, MovementBehaviorController controller,
			final UserLocationFollower follower) {
		this.controller = controller;
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom(ZOOM_IN_SCALE, follower);
			}
		});
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom(1 / ZOOM_IN_SCALE, follower);
			}
		});
		hider = new HidingOnMaximumListener(zoomIn, zoomOut);
		controller.addListener(hider);
	}

	private static void zoom(float factor, UserLocationFollower follower) {
		MapView.getViewPort().scale(factor);
		// The follower hears of the zoom after the scale change, and the redraw comes last so the
		// frame shows both.
		follower.onZoom();
		RenderControl.invalidate();
	}

	public void onDestroy() {
		controller.removeListener(hider);
	}
}
