package ru.pellatec.view;

import ru.pellatec.R;

/**
 * Each call advances one shared counter through six consecutive resource ids. Download and upload
 * calls share that counter.
 */
public class AnimatedIcons {

	private static int iconIndex;
	/**
	 * Private constructor to prevent instantiation
	 */
	private AnimatedIcons() {
	}

	/**
	 * Returns a drawable id with the downloading indicator.
	 *
	 * @return a resource id
	 */
	public static int downloadIcon() {
		// The counter wraps within 0..5, and the first call returns offset 1.
		iconIndex = (iconIndex + 1) % 6;
		return R.drawable.stat_download_0 + iconIndex;
	}

	/**
	 * Returns a drawable id with the upload indicator.
	 *
	 * @return a resource id
	 */
	public static int uploadIcon() {
		iconIndex = (iconIndex + 1) % 6;
		return R.drawable.stat_upload_0 + iconIndex;
	}

}
