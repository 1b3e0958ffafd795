package ru.pellatec.mapactivity;

import android.content.Intent;

/**
 * Puts the map activity into one mode: which controls show and how routes are drawn. It may be
 * applied again at any time, also with an empty intent.
 */
public interface MapActivityModeSwitcher {

	void switchMode(Intent intent);
}
