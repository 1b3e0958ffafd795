package ru.pellatec.system;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions put aside until runActions runs them, in the order they were added.
 */
public class ActionsQueue {

    private final List<Runnable> actions = new ArrayList<>();

    public synchronized void addAction(Runnable action) {
        actions.add(action);
    }

    public void runActions() {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(actions);
            actions.clear();
        }
        for (Runnable action : toRun) {
            action.run();
        }
    }
}
