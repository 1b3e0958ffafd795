package ru.pellatec.impl.queries;

import android.database.Cursor;

/**
 * Turns the row a cursor stands on into a T.
 */
public interface RowReader<T> {
    T read(Cursor row);
}
