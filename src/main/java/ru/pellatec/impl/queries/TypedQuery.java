package ru.pellatec.impl.queries;

import android.database.Cursor;

/**
 * A query that turns each result row into a T itself.
 */
public abstract class TypedQuery<T> extends Query {

    protected TypedQuery(String sql, Object... arguments) {
        super(sql, arguments);
    }

    /**
     * Reads the row the cursor stands on.
     */
    public abstract T read(Cursor row);
}
