package ru.pellatec.mapactivity;

/**
 * A place of the map view: its centre and height.
 */
public class ViewPortPosition {

	private final int x;
	private final int y;
	private final float height;

	public ViewPortPosition(int x, int y, float height) {
		this.x = x;
		this.y = y;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getHeight() {
		return height;
	}
}
