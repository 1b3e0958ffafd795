package ru.pellatec.view;

import android.graphics.Rect;

/**
 * What is highlighted on the map: global geometry ids, an optional world envelope, an optional
 * payload and a name.
 */
public interface MapSelection {
    /**
     * @return the world area of the selection, or null to compute it from the ids
     */
    Rect getEnvelope();

    /**
     * @return the selected geometry ids, never null
     */
    long[] getSelectedIds();

    Object getExtra();

    String getName();

    boolean isEmpty();
}
