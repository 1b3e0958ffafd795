/*
 * Asks sqlite_master whether a table or view of that name exists; EXISTS yields 1 or 0, read as
 * true or false.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

public class IsTableExistsQuery extends TypedQuery<Boolean> {

    public IsTableExistsQuery(String table) {
        super("SELECT EXISTS(SELECT 1 FROM sqlite_master WHERE type IN ('table', 'view') AND name = ?)", table);
    }

    @Override
    public Boolean read(Cursor row) {
        return row.getLong(0) != 0;
    }
}
