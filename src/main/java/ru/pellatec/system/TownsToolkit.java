package ru.pellatec.system;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.Query;

/**
 * Per-town settings kept in the town table of the prepared database.
 */
public final class TownsToolkit {

    private TownsToolkit() {
    }

    /**
     * False for a town the database does not hold.
     */
    public static boolean isAllowedToShowNumberOfFloors(long townId) {
        Boolean allowed = DatabaseHelper.executeOne(
                new Query("SELECT floors_shown FROM town WHERE id = ?", townId), Boolean.class);
        return allowed != null && allowed;
    }
}
