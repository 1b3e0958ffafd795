/*
 * Mutable, serializable point in map coordinates relative to WorldOffset, with a conversion to
 * degrees for display.
 */
package ru.pellatec.system;

import java.io.Serializable;

import ru.pellatec.impl.PointD;
import ru.pellatec.view.EPSGConverter;

/**
 * Координаты в EPSG3395 относительно смещения мира (WorldOffset)
 */
public final class Location implements Serializable {
    private static final long serialVersionUID = -8012775028554966511L;

    private double x;
    private double y;

    public Location(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The origin, i.e. the point at the current world offset itself.
     */
    public Location() {
        x = 0;
        y = 0;
    }

    public Location(PointD point) {
        x = point.x;
        y = point.y;
    }

    public double x() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double y() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public String toString() {
        // Two decimals in the default locale, so the decimal separator can be a comma.
        return String.format("X: %.2f; Y: %.2f", x, y);
    }

    public String toGPSString() {
        // Adds the world offset back to get absolute EPSG:3395 metres before converting to
        // EPSG:4326. The two values print in the order the converter returns them, with two
        // decimals each.
        final double[] gpsCoord = EPSGConverter.epsg3395To4326(this.x + WorldOffset.x(), this.y + WorldOffset.y());
        return String.format("%.2f\u00b0; %.2f\u00b0", gpsCoord[0], gpsCoord[1]);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location))
            return false;

        // Exact double comparison: 0.0 equals -0.0, and a NaN coordinate never equals anything,
        // not even itself.
        return x == ((Location) other).x && y == ((Location) other).y;
    }

    /**
     * Agrees with equals: adding 0.0 turns -0.0, which equals 0.0, into 0.0.
     */
    @Override
    public int hashCode() {
        return 31 * Double.valueOf(x + 0.0).hashCode() + Double.valueOf(y + 0.0).hashCode();
    }

    public PointD asPointD() {
        // A new PointD on each call, so changes to it do not touch this Location.
        return new PointD(x, y);
    }
}
