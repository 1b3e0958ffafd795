package ru.pellatec.stream;

/**
 * Turns the values that encode null in the binary files back into null: MIN_VALUE for integers,
 * NaN for floating point numbers and a single NUL character for strings.
 */
public final class NullConverter {
    public static final int NULL_INT = Integer.MIN_VALUE;
    public static final long NULL_LONG = Long.MIN_VALUE;
    public static final String NULL_STRING = "\u0000";

    private NullConverter() {
    }

    public static Integer restoreInteger(int value) {
        return value == NULL_INT ? null : value;
    }

    public static Long restoreLong(long value) {
        return value == NULL_LONG ? null : value;
    }

    public static Double restoreDouble(double value) {
        return Double.isNaN(value) ? null : value;
    }

    public static Float restoreFloat(float value) {
        return Float.isNaN(value) ? null : value;
    }

    public static String restoreString(String value) {
        return NULL_STRING.equals(value) ? null : value;
    }
}
