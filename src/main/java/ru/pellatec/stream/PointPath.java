/*
 * Single-point Path whose centre is the stored coordinate; its Android path is created on the
 * first androidPath call, wound counter-clockwise, and the same object is returned afterwards.
 */
package ru.pellatec.stream;

/**
 * Path representing a single point, drawn as a circle of radius 1.
 *
 */
public class PointPath implements Path {
	
	private final float x;
	private final float y;
	
	private android.graphics.Path androidPath;
	
	public PointPath(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public android.graphics.Path androidPath() {
		if (androidPath == null) {
			androidPath = new AndroidPath();
			androidPath.addCircle(x, y, 1, android.graphics.Path.Direction.CCW);
		}
		return androidPath;
	}

	@Override
	public float centerX() {
		return x;
	}

	@Override
	public float centerY() {
		return y;
	}


}
