/*
 * Converts between latitude/longitude in degrees (EPSG:4326) and World Mercator metres
 * (EPSG:3395). A local variant makes the projected result relative to the WorldOffset origin.
 * Forward projection scales longitude by the ellipsoid radius and takes the log of tsfn for the
 * northing, while the inverse recovers latitude iteratively in cphi2. Projected distances are
 * turned into metres either through the platform's distance calculation or through a fixed linear
 * factor.
 */
package ru.pellatec.view;

import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;

public class EPSGConverter {

	private static final double ECCENTRICITY_3395 = 0.08181919084262157;
	private static final double ITERATION_TOLERANCE = 1e-10;
	private static final int MAXIMUM_ITERATIONS = 15;
	private static final double GLOBAL_SCALE_3395 = 6378137.0;
	private static final double METERS_PER_EPSG_UNIT = 0.577586207;

	private static final double PI = Math.PI;

	private EPSGConverter() {

	}

	public static double[] epsg4326To3395Global(double lat, double longit) {
		double lon = toRadians(longit);
		double lati = toRadians(lat);

		double T, Y, X;
		T = Math.sin(lati);
		// Example: longitude 1° is 0.0174533 rad, giving X ≈ 6378137 * 0.0174533 ≈ 111319.5.
		X = GLOBAL_SCALE_3395 * lon;
		Y = -Math.log(tsfn(lati, T)) * GLOBAL_SCALE_3395;
		return new double[] { X, Y };
	}

	public static double[] epsg4326To3395Local(double lat, double lon) {
		double[] phiLambda = epsg4326To3395Global(lat, lon);
		phiLambda[0] = phiLambda[0] - WorldOffset.x();
		phiLambda[1] = phiLambda[1] - WorldOffset.y();
		return phiLambda;
	}

	@Deprecated
	public static double[] epsg4326To3395(double lat, double lon) {
		return epsg4326To3395Local(lat, lon);
	}

	public static Location epsg3395To4326(Location wp) {
		double[] phiLambda = epsg3395To4326(wp.x(), wp.y());
		// Location stores x as longitude and y as latitude, which is why the indices are swapped.
		return new Location(phiLambda[1], phiLambda[0]);
	}

	public static double[] epsg3395To4326(double x, double y) {
		double phi = cphi2(Math.exp(-(y / GLOBAL_SCALE_3395)));
		double lam = x / GLOBAL_SCALE_3395;
		double lon = toDegrees(lam);
		double lat = toDegrees(phi);
		return new double[] { lat, lon };
	}

	public static Location epsg4326To3395(Location wp) {
		// The local conversion subtracts WorldOffset and this line adds it back, so the returned
		// Location is in global projected coordinates.
		double[] phiLambda = epsg4326To3395(wp.y(), wp.x());
		return new Location(phiLambda[0] + WorldOffset.x(), phiLambda[1] + WorldOffset.y());
	}

	private static double tsfn(double phi, double sinphi) {
		double con = ECCENTRICITY_3395 * sinphi;
		double com = .5 * ECCENTRICITY_3395;
		con = Math.pow((1. - con) / (1. + con), com);
		return Math.tan(.5 * (PI / 2. - phi)) / con;
	}

	private static final double cphi2(double ts) {
		double eccent = ECCENTRICITY_3395;
		double eccnth = .5 * eccent;
		// Starts from the spherical estimate, then applies the eccentricity correction repeatedly
		// until a step is at most 1e-10 radians.
		double dphi = PI / 2 - 2 * Math.atan(ts);
		for (int i = 0; i < MAXIMUM_ITERATIONS; i++) {
			double con = eccent * Math.sin(dphi);
			double dphi_ = PI / 2 - 2 * Math.atan(ts * Math.pow((1. - con) / (1. + con), eccnth)) - dphi;
			dphi += dphi_;
			if (Math.abs(dphi_) <= ITERATION_TOLERANCE)
				return dphi;
		}
		// If fifteen steps do not reach that tolerance, latitude 0 is returned.
		return 0;
	}

	public static double epsg3395ToMeters(Location touched, Location mapCenter) {
		Location touched4326 = EPSGConverter.epsg3395To4326(touched);
		Location mapCenter4326 = EPSGConverter.epsg3395To4326(mapCenter);

		// Both points are first converted back to degrees so that Location.distanceTo can give the
		// distance between them in metres.
		android.location.Location loc1 = new android.location.Location("");
		loc1.setLongitude(touched4326.x());
		loc1.setLatitude(touched4326.y());

		android.location.Location loc2 = new android.location.Location("");
		loc2.setLongitude(mapCenter4326.x());
		loc2.setLatitude(mapCenter4326.y());

		return loc1.distanceTo(loc2);
	}

	public static double epsgToMeters(double epsg) {
		// A single linear factor that does not depend on latitude.
		return epsg * METERS_PER_EPSG_UNIT;
	}

	public static double metersToEPSG(double meters) {
		return meters / METERS_PER_EPSG_UNIT;
	}

	/**
	 * Convert Radians to Degrees.
	 *
	 * @param radians
	 *            A latitude or longitude in radians
	 * @return A latitude or longitude in degrees
	 */
	private static double toDegrees(double radians) {
		return (radians * 180.0) / PI;
	}

	/**
	 * Convert Degrees to Radians.
	 *
	 * @param degrees
	 *            A latitude or longitude in degrees
	 * @return A latitude or longitude in radians
	 */
	private static double toRadians(double degrees) {
		return (degrees / 180.0) * PI;
	}
}
