/*
 * Listeners live in one list guarded by the instance lock. notifyListeners builds a
 * priority-ordered snapshot under that lock, then calls the listeners without holding it, so a
 * listener may add or remove listeners during its callback without a concurrent-modification
 * failure.
 */
package ru.pellatec.view.impl.selection;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selection listeners and tells them of a selection in priority order, listeners of
 * the same priority in the order they were added, until one consumes it.
 */
public class SelectionDetectingNotificator {
    private final List<SelectionDetectorListener> listeners = new ArrayList<SelectionDetectorListener>();

    public synchronized void addListener(SelectionDetectorListener listener) {
        // A second add of an equal listener is ignored, so each listener is told at most once per
        // selection.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(SelectionDetectorListener listener) {
        listeners.remove(listener);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    public void notifyListeners(SelectionState state, Context context) {
        // Walking the priorities in declared order, then the list in insertion order, gives a
        // stable ordering: A(LOW), B(HIGHT), C(LOW) added in that order yield B, A, C.
        List<SelectionDetectorListener> ordered = new ArrayList<SelectionDetectorListener>();
        synchronized (this) {
            for (SelectionDetectorListener.Priority priority : SelectionDetectorListener.Priority.values()) {
                for (SelectionDetectorListener listener : listeners) {
                    if (listener.getSelectionDetectingPriority() == priority) {
                        ordered.add(listener);
                    }
                }
            }
        }
        // A listener removed once this loop has started is still called, because it is in the
        // snapshot.
        for (SelectionDetectorListener listener : ordered) {
            if (listener.onSelectionDetected(state, context)) {
                return;
            }
        }
    }
}
