/*
 * Reaches the geoobject through the geoobject_geometry link table and reads its id and dtype; a
 * geometry linked to several geoobjects gives one row each.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.database.Geoobject;

/**
 * The geoobject that a map geometry belongs to.
 */
public class GeoobjectByGeometryIdQuery extends TypedQuery<Geoobject> {

    public GeoobjectByGeometryIdQuery(long geometryId) {
        super("SELECT g.id, g.dtype FROM geoobject_geometry gg JOIN geoobject g ON g.id = gg.geoobject_id"
                + " WHERE gg.geometry_id = ?", geometryId);
    }

    @Override
    public Geoobject read(Cursor row) {
        return new Geoobject(row.getLong(0), row.getString(1));
    }
}
