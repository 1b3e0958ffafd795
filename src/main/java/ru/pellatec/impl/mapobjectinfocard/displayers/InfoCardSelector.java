package ru.pellatec.impl.mapobjectinfocard.displayers;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import ru.pellatec.R;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;

/**
 * The parts of the info card below its header.
 */
public enum InfoCardSelector {
	Organization, Selection, LaunchMenu;

	/**
	 * Shows the part in the info card of the activity.
	 */
	public static void selectView(InfoCardSelector part, Activity activity) {
		MapObjectInfoCard card = (MapObjectInfoCard) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.info_card_fragment);
		card.showPart(part);
	}
}
