package ru.cyneza.photos;

import java.io.Serializable;

/**
 * Names the photos of a geoobject at a point in world coordinates.
 */
public class PhotoKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private long geoobjectId;
	private float worldX;
	private float worldY;

	public PhotoKey(long geoobjectId, float worldX, float worldY) {
		this.geoobjectId = geoobjectId;
		this.worldX = worldX;
		this.worldY = worldY;
	}
}
