/*
 * Reads one geoobject's id and dtype by its id, with the same columns and reader as the lookup by
 * geometry.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.database.Geoobject;

public class GeoobjectByIdQuery extends TypedQuery<Geoobject> {

    public GeoobjectByIdQuery(long geoobjectId) {
        super("SELECT id, dtype FROM geoobject WHERE id = ?", geoobjectId);
    }

    @Override
    public Geoobject read(Cursor row) {
        return new Geoobject(row.getLong(0), row.getString(1));
    }
}
