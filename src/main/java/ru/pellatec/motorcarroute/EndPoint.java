package ru.pellatec.motorcarroute;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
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
	private static String[] displayNames;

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
	 * The given name (an address), else what the end is: my location, a point on the map, or not
	 * set.
	 */
	public String getDisplayName() {
		if (!isSpecified()) return displayNames()[0];
		if (name != null) return name;
		return displayNames()[specifyMethod == SpecifyMethod.MY_LOCATION ? 1 : 2];
	}

	private static synchronized String[] displayNames() {
		if (displayNames == null) refreshStringResources();
		return displayNames;
	}

	public static synchronized void refreshStringResources() {
		Context context = Mobile4geo.getAppContext();
		displayNames = new String[] { context.getString(R.string.route_end_not_set),
				context.getString(R.string.menu_my_location), context.getString(R.string.route_point_on_map) };
	}
}
