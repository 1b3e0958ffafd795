package ru.pellatec.impl.mapobjectinfocard;

import android.view.GestureDetector;

/**
 * Detects drags, flings and taps on the info card.
 */
public class MapObjectInfoCardGestureDetector extends GestureDetector {

	@SuppressWarnings("deprecation")
	public MapObjectInfoCardGestureDetector(MapObjectInfoCardGestureListener listener) {
		super(listener);
	}
}
