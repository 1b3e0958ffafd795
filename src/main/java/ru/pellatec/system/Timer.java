package ru.pellatec.system;

import java.util.TimerTask;

/**
 * One shared timer thread for delayed tasks.
 */
public final class Timer {

    private static final java.util.Timer TIMER = new java.util.Timer("4geo timer", true);

    private Timer() {
    }

    public static void schedule(TimerTask task, long delay) {
        TIMER.schedule(task, delay);
    }
}
