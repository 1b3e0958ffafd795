package ru.pellatec.system;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;

/**
 * Human-readable values, with unit words cached in the current language.
 */
public final class HumanizeToolkit {

    private static String hourUnit;
    private static String minuteUnit;

    private HumanizeToolkit() {
    }

    /**
     * Reads the unit words again, after the language has changed.
     */
    public static synchronized void refreshStringResources() {
        hourUnit = Mobile4geo.getStringResource(R.string.hour_short);
        minuteUnit = Mobile4geo.getStringResource(R.string.minute_short);
    }

    /**
     * A duration as hours and minutes, such as "1 h 5 min"; below an hour only the minutes, at
     * least 1.
     */
    public static synchronized String time(long seconds) {
        if (hourUnit == null) {
            refreshStringResources();
        }
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes %= 60;
        if (hours == 0) {
            return minutes + " " + minuteUnit;
        }
        return minutes == 0 ? hours + " " + hourUnit : hours + " " + hourUnit + " " + minutes + " " + minuteUnit;
    }
}
