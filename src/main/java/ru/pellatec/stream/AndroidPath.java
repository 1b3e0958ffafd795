/*
 * Android path that also serves as a Path; its centre is the point halfway along the measured
 * length, found on the first centerX or centerY call and cached thereafter.
 */
package ru.pellatec.stream;

import android.graphics.PathMeasure;

/**
 * Extend Android path with several useful methods.
 */
public class AndroidPath extends android.graphics.Path implements Path {
	
	private float[] middleXY;
	private final PathMeasure pathMeasure = new PathMeasure();

	@Override
	public float centerX() {
		if (middleXY == null) initializeMiddleXY();
		return middleXY[0];
	}

	private void initializeMiddleXY() {
		middleXY = new float[2];
		// PathMeasure with forceClosed false measures only the first contour.
		pathMeasure.setPath(this, false);
		pathMeasure.getPosTan(pathMeasure.getLength() / 2, middleXY, null);
	}

	@Override
	public float centerY() {
		if (middleXY == null) initializeMiddleXY();
		return middleXY[1];
	}

	@Override
	public android.graphics.Path androidPath() {
		return this;
	}

}
