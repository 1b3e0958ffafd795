package ru.pellatec.mapactivity;

import android.view.View;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;

/**
 * The menu button: opens the map menu; hidden while the card covers the screen.
 */
public class HamburgerBehaviorController {

	public HamburgerBehaviorController(View hamburger, final MapActivity activity,
			MovementBehaviorController controller) {
		hamburger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openOptionsMenu();
			}
		});
		controller.addListener(new HidingOnMaximumListener(hamburger));
	}
}
