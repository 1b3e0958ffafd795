package ru.pellatec.mapactivity;

import android.content.Context;

/**
 * What MapControlsState may do with the map screen.
 */
public interface MapControlsManipulator {

	void liftLaunchMenuPanel();

	void updateCardForSelection(UiSelection selection);

	int mapInstancesCount();

	boolean isMapScreenActiveNow();

	Context getContext();
}
