package ru.pellatec.motorcarroute;

import android.location.Location;

import java.io.Serializable;

import ru.pellatec.view.EPSGConverter;
import ru.pellatec.view.MapView;

/**
 * One end of a route. Its location is given (a point picked on the map) or resolved when asked
 * (the user's location), and then cached until clearCache. Locations are global EPSG:3395
 * coordinates, that is with the WorldOffset added.
 */
public class EndPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SpecifyMethod {
		NOT_SPECIFIED, PICK_ON_MAP, MY_LOCATION
	}

	public enum Type {
		START, FINISH
	}

	private final SpecifyMethod specifyMethod;
	private final ru.pellatec.system.Location location;
	private final String name;
	private final long id;
	private final boolean specified;
	// The meaning of this flag is not fixed by any caller yet; it is only kept.
	private final boolean secondFlag;
	private final Serializable data;

	private transient ru.pellatec.system.Location cachedLocation;

	public EndPoint(SpecifyMethod specifyMethod, float x, float y, String name, long id, boolean specified,
			boolean secondFlag, Serializable data) {
		this(specifyMethod, new ru.pellatec.system.Location(x, y), name, id, specified, secondFlag, data);
	}

	public EndPoint(SpecifyMethod specifyMethod, ru.pellatec.system.Location location, String name, long id,
			boolean specified, boolean secondFlag, Serializable data) {
		this.specifyMethod = specifyMethod;
		this.location = location;
		this.name = name;
		this.id = id;
		this.specified = specified;
		this.secondFlag = secondFlag;
		this.data = data;
	}

	public EndPoint(EndPoint other) {
		this(other.specifyMethod, other.location, other.name, other.id, other.specified, other.secondFlag,
				other.data);
		if (specifyMethod == SpecifyMethod.MY_LOCATION) {
			// a copy fixes the user's location of this moment
			ru.pellatec.system.Location now = new ru.pellatec.system.Location();
			if (other.getLocationEPSG3395(now)) cachedLocation = now;
		}
	}

	public SpecifyMethod getSpecifyMethod() {
		return specifyMethod;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public boolean isSpecified() {
		return specified && specifyMethod != SpecifyMethod.NOT_SPECIFIED;
	}

	/**
	 * Writes the global EPSG:3395 location into out. Returns false, leaving out unchanged, when the
	 * end has no location (not specified, or no fix of the user's position yet).
	 */
	public boolean getLocationEPSG3395(ru.pellatec.system.Location out) {
		if (!isSpecified()) return false;
		if (cachedLocation == null) {
			if (specifyMethod == SpecifyMethod.MY_LOCATION) {
				Location user = MapView.getUserLocationFollower().getCurrentBestLocation();
				if (user == null) return false;
				double[] xy = EPSGConverter.epsg4326To3395Global(user.getLatitude(), user.getLongitude());
				cachedLocation = new ru.pellatec.system.Location(xy[0], xy[1]);
			} else if (location != null) {
				cachedLocation = location;
			} else return false;
		}
		out.setX(cachedLocation.x());
		out.setY(cachedLocation.y());
		return true;
	}

	public void clearCache() {
		cachedLocation = null;
	}

	/**
	 * EndPoint keeps no localized strings yet: its display name is the one it was given. The
	 * route search form, which labels the ends, comes with the route search issue.
	 */
	public static void refreshStringResources() {}
}
