package ru.pellatec.mapactivity;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pellatec.Mobile4geo;
import ru.pellatec.view.impl.render.ViewTransformation;

/**
 * State of the map shared by the process: whether the map turns with the GPS bearing, kept in
 * preferences.
 */
public final class MapState {

	private static final String PREFERENCES = "ru.pellatec.mapactivity.MapState";
	private static final String GPS_ROTATE = "gpsRotate";

	private MapState() {}

	/**
	 * Applies the stored GPS rotation preference for a starting map activity.
	 */
	public static void registerActivity(MapActivity mapActivity) {
		ViewTransformation.setAcceptSource(ViewTransformation.GPS_SOURCE,
				preferences().getBoolean(GPS_ROTATE, false));
	}

	public static void changeGpsRotatePreference(boolean rotate) {
		ViewTransformation.setAcceptSource(ViewTransformation.GPS_SOURCE, rotate);
		preferences().edit().putBoolean(GPS_ROTATE, rotate).apply();
	}

	private static SharedPreferences preferences() {
		return Mobile4geo.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
