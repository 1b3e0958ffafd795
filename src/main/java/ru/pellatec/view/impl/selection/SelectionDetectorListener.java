package ru.pellatec.view.impl.selection;

import android.content.Context;

/**
 * Told when the user selects something on the map.
 */
public interface SelectionDetectorListener {

    /**
     * Listeners of HIGHT priority are told before those of LOW priority.
     */
    enum Priority {
        HIGHT, LOW
    }

    Priority getSelectionDetectingPriority();

    /**
     * @return true when the selection is consumed, so the listeners after this one are not told
     */
    boolean onSelectionDetected(SelectionState state, Context context);
}
