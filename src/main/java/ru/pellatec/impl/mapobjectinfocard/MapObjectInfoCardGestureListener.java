package ru.pellatec.impl.mapobjectinfocard;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A vertical drag moves the card with the finger, a fling moves it one expansion up or down.
 */
public class MapObjectInfoCardGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final MovementBehaviorController controller;

	public MapObjectInfoCardGestureListener(MovementBehaviorController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		controller.startDrag();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		controller.dragBy((int) distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		controller.fling(velocityY < 0);
		return true;
	}
}
