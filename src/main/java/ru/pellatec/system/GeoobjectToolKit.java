/*
 * Reads from the database the ids of the geometries linked to one geoobject.
 */
package ru.pellatec.system;

import java.util.Collection;
import java.util.Collections;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.impl.queries.Query;

public final class GeoobjectToolKit {

    private GeoobjectToolKit() {
    }

    /**
     * The ids of the geoobject's map geometries; empty for null.
     */
    public static Collection<Long> getGeometriesOf(Geoobject geoobject) {
        // A null geoobject gets an immutable empty list, without a query.
        if (geoobject == null) {
            return Collections.emptyList();
        }

        // Ids come from geoobject_geometry in ascending order, converted to Long by
        // DatabaseHelper.
        return DatabaseHelper.execute(new Query(
                "SELECT geometry_id FROM geoobject_geometry WHERE geoobject_id = ? ORDER BY geometry_id",
                geoobject.getId()), Long.class);
    }
}
