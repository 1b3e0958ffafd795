package ru.pellatec.mapactivity;

import android.view.View;

import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;

/**
 * The launch menu button: lifts the quick menu in the card; hidden while the card covers the
 * screen.
 */
public class LaunchMenuBehaviorController {

	public LaunchMenuBehaviorController(View launchMenuButton, MovementBehaviorController controller,
			MapObjectInfoCard card, final MapControlsState controlsState) {
		launchMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlsState.liftLaunchMenu();
			}
		});
		controller.addListener(new HidingOnMaximumListener(launchMenuButton));
	}
}
