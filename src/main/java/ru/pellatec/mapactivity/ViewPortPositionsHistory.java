/*
 * Saves the view port's x, y and height in one private preferences file under keys prefixed by the
 * chosen town's id, or "none" without a town, and reads them back for the same town. The height
 * key tells whether a place exists, since memorizeViewPortPosition writes all three keys in one
 * edit.
 */
package ru.pellatec.mapactivity;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pellatec.Mobile4geo;
import ru.pellatec.system.Configuration;
import ru.pellatec.view.MapView;
import ru.pellatec.view.viewport.ViewPort;

/**
 * The last place of the map view, kept in preferences for each town.
 */
public final class ViewPortPositionsHistory {

	private static final String PREFERENCES = "ru.pellatec.mapactivity.ViewPortPositionsHistory";

	private static Context context;

	private ViewPortPositionsHistory() {}

	public static void setContext(Context context) {
		ViewPortPositionsHistory.context = context.getApplicationContext();
	}

	public static void memorizeViewPortPosition() {
		ViewPort viewPort = MapView.getViewPort();
		String town = townKey();
		// For town id 7 the keys are 7.x, 7.y and 7.height; apply stores them in the background.
		preferences().edit().putInt(town + ".x", viewPort.getX()).putInt(town + ".y", viewPort.getY())
				.putFloat(town + ".height", viewPort.getHeight()).apply();
	}

	public static boolean isLastPositionExists() {
		return preferences().contains(townKey() + ".height");
	}

	/**
	 * The stored place, or the town's full extent when none is stored.
	 */
	public static ViewPortPosition getViewPortPosition() {
		String town = townKey();
		SharedPreferences preferences = preferences();
		if (preferences.contains(town + ".height"))
			return new ViewPortPosition(preferences.getInt(town + ".x", 0), preferences.getInt(town + ".y", 0),
					preferences.getFloat(town + ".height", 0));
		// With nothing stored, the live view port itself is moved to the full extent, and its new
		// centre and height are returned.
		ViewPort viewPort = MapView.getViewPort();
		viewPort.fullExtent();
		return new ViewPortPosition(viewPort.getX(), viewPort.getY(), viewPort.getHeight());
	}

	private static String townKey() {
		return Configuration.isTownChosen() ? String.valueOf(Configuration.getChosenTown().getTownId()) : "none";
	}

	private static SharedPreferences preferences() {
		// Before setContext runs, the application context of Mobile4geo is used.
		Context c = context != null ? context : Mobile4geo.getAppContext();
		return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
