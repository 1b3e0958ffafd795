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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PhotoKey)) return false;
		PhotoKey key = (PhotoKey) o;
		return geoobjectId == key.geoobjectId && Float.compare(worldX, key.worldX) == 0
				&& Float.compare(worldY, key.worldY) == 0;
	}

	@Override
	public int hashCode() {
		return (Long.hashCode(geoobjectId) * 31 + Float.floatToIntBits(worldX)) * 31 + Float.floatToIntBits(worldY);
	}
}
