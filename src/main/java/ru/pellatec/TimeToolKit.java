package ru.pellatec;

import java.util.Calendar;

/**
 * Time conversions in the device's time zone.
 */
public final class TimeToolKit {

    private static final double MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    private TimeToolKit() {
    }

    /**
     * Epoch milliseconds as fractional days.
     */
    public static double timeToDays(long time) {
        return time / MILLISECONDS_IN_DAY;
    }

    /**
     * Today's weekday with Monday first: Monday is 0, Sunday is 6.
     */
    public static int dayIndexInRussianFormat() {
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Minutes since local midnight.
     */
    public static int getCurrentTimeInMinutes() {
        Calendar now = Calendar.getInstance();
        return hoursToMinutes(now.get(Calendar.HOUR_OF_DAY)) + now.get(Calendar.MINUTE);
    }

    public static int hoursToMinutes(int hours) {
        return hours * 60;
    }
}
