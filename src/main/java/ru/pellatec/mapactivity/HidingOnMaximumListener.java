/*
 * Reacts to the info card's movement events. Starting to expand to the maximum hides the controls.
 * Starting a minimum or medium expansion, or starting to contract, shows them again. Ended,
 * scroll, scroll-up and contracted events change nothing. Showing restores only INVISIBLE views,
 * and hiding touches only VISIBLE ones.
 */
package ru.pellatec.mapactivity;

import android.view.View;

import ru.pellatec.impl.mapobjectinfocard.BehaviorControllerListener;

/**
 * Hides map controls while the info card covers the whole screen. Controls that a mode has
 * removed (GONE) stay removed.
 */
class HidingOnMaximumListener implements BehaviorControllerListener {

	private final View[] controls;

	HidingOnMaximumListener(View... controls) {
		this.controls = controls;
	}

	private void show(boolean visible) {
		for (View control : controls) {
			// INVISIBLE keeps the control's space in the layout and marks it as hidden by this
			// listener, so show(true) can tell it apart from a removed control.
			if (visible && control.getVisibility() == View.INVISIBLE) control.setVisibility(View.VISIBLE);
			else if (!visible && control.getVisibility() == View.VISIBLE) control.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingStarted(int viewHeight) {
		show(true);
	}

	@Override
	public void onGeoobjectInfoCardMediumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMediumExpandingStarted(int viewHeight) {
		show(true);
	}

	@Override
	public void onGeoobjectInfoCardMaximumExpandingStarted(int viewHeight) {
		show(false);
	}

	@Override
	public void onGeoobjectInfoCardContractingStarted() {
		show(true);
	}

	@Override
	public void onGeoobjectInfoCardContracted() {}

	@Override
	public void onGeoobjectInfoCardScroll(int newExpandedViewHeight) {}

	@Override
	public void onGeoobjectInfoCardStartedScrollUp() {}
}
