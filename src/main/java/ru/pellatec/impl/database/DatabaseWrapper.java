/*
 * Runs SQL through the one connection that Database.connect opened and turns each cursor row into
 * a value through a RowReader. The reader is built from one or two column classes, or it is the
 * TypedQuery itself. rows collects every row, while first reads only the first row or returns a
 * caller-given default. prepare has to run before any query, because open asks
 * Database.connection() for the current connection each time.
 */
package ru.pellatec.impl.database;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.queries.IsTableExistsQuery;
import ru.pellatec.impl.queries.Query;
import ru.pellatec.impl.queries.RowReader;
import ru.pellatec.impl.queries.TypedQuery;
import ru.pellatec.jni.Database;

/**
 * Runs queries against the town database that prepare last switched to. Column values are read
 * as String, Long, Integer or Boolean (non-zero); SQL NULL is null.
 */
public class DatabaseWrapper implements NativeDatabase {

    /**
     * Switches the one connection to this town's database file.
     */
    public void prepare(File db, long townId) {
        Database.connect(db);
    }

    @Override
    public boolean isTableExisting(String table) {
        // The query object reads its own row into the Boolean result.
        return executeOne(new IsTableExistsQuery(table));
    }

    @Override
    public <T> List<T> execute(Query query, Class<T> type) {
        return rows(query, column(type));
    }

    /**
     * Null when there is no row.
     */
    public <T> T executeOne(Query query, Class<T> type) {
        return first(query, column(type), null);
    }

    public <A, B> List<Pair<A, B>> execute(Query query, Class<A> first, Class<B> second) {
        return rows(query, columns(first, second));
    }

    /**
     * Never null: with no row both halves are null.
     */
    public <A, B> Pair<A, B> executeOne(Query query, Class<A> first, Class<B> second) {
        return first(query, columns(first, second), new Pair<A, B>(null, null));
    }

    public <T> List<T> execute(TypedQuery<T> query) {
        // The TypedQuery is passed as both the SQL source and the row reader, so it decides how
        // each row becomes a T.
        return rows(query, query);
    }

    /**
     * Null when there is no row.
     */
    public <T> T executeOne(TypedQuery<T> query) {
        return first(query, query, null);
    }

    /**
     * Walks the cursor from before the first row to the end and reads every row. An empty result
     * gives an empty list, not null.
     */
    private static <T> List<T> rows(Query query, RowReader<T> reader) {
        List<T> answer = new ArrayList<>();
        Cursor cursor = open(query);
        try {
            while (cursor.moveToNext()) {
                answer.add(reader.read(cursor));
            }
        } finally {
            // Closing in finally releases the cursor even when a reader or the cast throws.
            cursor.close();
        }

        return answer;
    }

    /**
     * none is returned when moveToFirst finds no row. This is how executeOne gives null, or a pair
     * of nulls, on an empty result.
     */
    private static <T> T first(Query query, RowReader<T> reader, T none) {
        Cursor cursor = open(query);
        try {
            return cursor.moveToFirst() ? reader.read(cursor) : none;
        } finally {
            cursor.close();
        }
    }

    private static Cursor open(Query query) {
        // The query's arguments are bound to its placeholders by rawQuery, in order.
        return Database.connection().rawQuery(query.getSql(), query.getArguments());
    }

    private static <T> RowReader<T> column(final Class<T> type) {
        return new RowReader<T>() {
            @Override
            public T read(Cursor row) {
                return value(row, 0, type);
            }
        };
    }

    private static <A, B> RowReader<Pair<A, B>> columns(final Class<A> first, final Class<B> second) {
        return new RowReader<Pair<A, B>>() {
            @Override
            public Pair<A, B> read(Cursor row) {
                return new Pair<>(value(row, 0, first), value(row, 1, second));
            }
        };
    }

    /**
     * Reads one column as the requested class. The NULL check comes first, so a NULL column yields
     * null instead of a number or string read from it.
     */
    private static <T> T value(Cursor cursor, int column, Class<T> type) {
        if (cursor.isNull(column)) {
            return null;
        }

        Object value;
        if (type == String.class) {
            value = cursor.getString(column);
        } else if (type == Long.class) {
            value = cursor.getLong(column);
        } else if (type == Integer.class) {
            value = cursor.getInt(column);
        } else if (type == Boolean.class) {
            // Any non-zero integer counts as true: 1 and 5 give true, and 0 gives false.
            value = cursor.getLong(column) != 0;
        } else {
            // Any other class, such as Double, is rejected here.
            throw new IllegalArgumentException("Unsupported column type: " + type);
        }

        // The boxed value already has the requested class, because getLong gives a Long and getInt
        // gives an Integer, so the checked cast succeeds.
        return type.cast(value);
    }
}
