package ru.pellatec.mapactivity;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;

/**
 * The search box of the map: a tap opens the search screen with its text; hidden while the card
 * covers the screen.
 */
public class SearchBoxBehaviorController {

	private final EditText editText;
	private final MovementBehaviorController controller;
	private final HidingOnMaximumListener hider;

	public SearchBoxBehaviorController(ViewGroup searchBoxContainer, final EditText editText,
			MovementBehaviorController controller, Interpolator interpolator) {
		this.editText = editText;
		this.controller = controller;
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapActivity) v.getContext()).startSearchActivity(editText);
			}
		});
		hider = new HidingOnMaximumListener(searchBoxContainer);
		controller.addListener(hider);
	}

	public void onDestroy() {
		editText.setOnClickListener(null);
		controller.removeListener(hider);
	}
}
