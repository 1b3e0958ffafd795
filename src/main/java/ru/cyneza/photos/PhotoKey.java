package ru.cyneza.photos;

import java.io.Serializable;

/**
 * Names the photos of a geoobject; the point in world coordinates is where it was selected, so
 * keys of one geoobject are equal whatever the point.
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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PhotoKey)) return false;
		PhotoKey key = (PhotoKey) o;
		return geoobjectId == key.geoobjectId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(geoobjectId);
	}
}
