/*
 * Links an image button to a UserLocationFollower in both directions: clicks ask the follower to
 * change mode, and the follower's mode callbacks redraw the button from getMode. The button also
 * gets its own HidingOnMaximumListener on the card controller. The constructor registers both
 * listeners and shows the current mode at once. Until onDestroy removes them, the controller and
 * follower keep references to this object and its button.
 */
package ru.pellatec.mapactivity;

import android.view.View;
import android.widget.ImageButton;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.motorcarroute.Tip;
import ru.pellatec.view.following.UserLocationFollower;
import ru.pellatec.view.following.UserLocationFollowerListener;

/**
 * The "my location" button: each tap goes to the next follow mode (follow, follow with scaling,
 * off). The button's image level is the ordinal of the follower's mode; hidden while the card
 * covers the screen.
 */
public class IButtonBehaviorController implements UserLocationFollowerListener {

	private final ImageButton button;
	private final MovementBehaviorController controller;
	private final UserLocationFollower follower;
	private final HidingOnMaximumListener hider;

	public IButtonBehaviorController(ImageButton button, MovementBehaviorController controller,
			final UserLocationFollower follower) {
		this.button = button;
		this.controller = controller;
		this.follower = follower;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (follower.getMode()) {
					case NONE:
						follower.followMe();
						break;
					case FOLLOWING:
						follower.followMeWithScaling();
						break;
					// Any mode other than NONE and FOLLOWING turns following off.
					default:
						follower.cancelFollowMode();
				}
			}
		});
		hider = new HidingOnMaximumListener(button);
		controller.addListener(hider);
		follower.addListener(this);
		showMode();
	}

	private void showMode() {
		// The button image's levels have to follow the order in which the mode constants are
		// declared, since the ordinal picks the image.
		button.setImageLevel(follower.getMode().ordinal());
	}

	public void onDestroy() {
		controller.removeListener(hider);
		follower.removeListener(this);
	}

	@Override
	public void onUserFollowingModeTurnedOn() {
		showMode();
	}

	@Override
	public void onUserFollowingModeWithScalingTurnedOn() {
		showMode();
	}

	@Override
	public void onUserFollowingCanceled() {
		showMode();
	}

	/**
	 * Position search events do not change the mode, so the image stays as it is.
	 */
	@Override
	public void onDeterminationOfCurrentUserPositionStarted() {}

	@Override
	public void onCurrentUserPositionNotFound() {}

	@Override
	public void actualizeNextTip(Tip nextTip, double distance, boolean needUpdateRoute) {}
}
