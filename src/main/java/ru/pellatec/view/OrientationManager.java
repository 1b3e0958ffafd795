/*
 * Applies a screen orientation to one activity, either from the "orientation" entry in default
 * shared preferences or by locking to the display's current rotation. Unlocking reapplies the
 * stored preference. Changing the preference through this class is unsupported.
 */
package ru.pellatec.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationManager implements ActivityPreference<String> {

	/**
	 * Passed directly to setRequestedOrientation as the reverse-landscape and reverse-portrait
	 * requests.
	 */
	private static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
	private static final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
	private final Activity activity;

	public final static String DEFAULT_ORIENTATION = "1";
	public final static String PORTRAIT_ORIENTATION = "2";
	public final static String LANDSCAPE_ORIENTATION = "3";

	public OrientationManager(Activity activity) {
		this.activity = activity;
	}

	public void setOrientation(String orientationName) {
		int orientation;
		// Only "2" and "3" force an orientation; "1", null or any other value leaves it
		// unspecified.
		if (PORTRAIT_ORIENTATION.equals(orientationName)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (LANDSCAPE_ORIENTATION.equals(orientationName)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			// default
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		// Skips the request when the activity already asks for this orientation.
		if (activity.getRequestedOrientation() != orientation) {
			activity.setRequestedOrientation(orientation);
		}
	}

	@Override
	public void loadPreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		setOrientation(prefs.getString("orientation", OrientationManager.DEFAULT_ORIENTATION));
	}

	@Override
	public void updatePreference(String newPreferenceValue) {
		// Always throws, so callers cannot change the stored orientation through this object.
		throw new UnsupportedOperationException();
	}

	public void lockOrientation(boolean lock) {
		if (lock) {
			int currentRotation = getSurfaceRotation();
			// Maps the current rotation to the matching fixed orientation. Rotation 0 and any
			// unlisted value lock to portrait.
			switch (currentRotation) {
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(OrientationManager.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			loadPreference();
		}
	}

	private int getSurfaceRotation() {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getOrientation();
	}
}
