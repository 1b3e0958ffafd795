package ru.pellatec.impl.queries;

import android.database.Cursor;

/**
 * A public transport route's number or name, such as "12A".
 */
public class RouteNameQuery extends TypedQuery<String> {

    public RouteNameQuery(long routeId) {
        super("SELECT name FROM route WHERE id = ?", routeId);
    }

    @Override
    public String read(Cursor row) {
        return row.getString(0);
    }
}
