package ru.pellatec.impl.database;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.queries.IsTableExistsQuery;
import ru.pellatec.impl.queries.Query;
import ru.pellatec.impl.queries.TypedQuery;
import ru.pellatec.jni.Database;

/**
 * Runs queries against the town database that prepare last switched to. Column values are read
 * as String, Long, Integer, Boolean (non-zero), Double, Float or byte[]; SQL NULL is null.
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
        return executeOne(new IsTableExistsQuery(table));
    }

    @Override
    public <T> List<T> execute(Query query, Class<T> type) {
        List<T> answer = new ArrayList<>();
        Cursor cursor = open(query);
        try {
            while (cursor.moveToNext()) {
                answer.add(value(cursor, 0, type));
            }
        } finally {
            cursor.close();
        }

        return answer;
    }

    /**
     * Null when there is no row.
     */
    public <T> T executeOne(Query query, Class<T> type) {
        Cursor cursor = open(query);
        try {
            return cursor.moveToFirst() ? value(cursor, 0, type) : null;
        } finally {
            cursor.close();
        }
    }

    public <A, B> List<Pair<A, B>> execute(Query query, Class<A> first, Class<B> second) {
        List<Pair<A, B>> answer = new ArrayList<>();
        Cursor cursor = open(query);
        try {
            while (cursor.moveToNext()) {
                answer.add(new Pair<>(value(cursor, 0, first), value(cursor, 1, second)));
            }
        } finally {
            cursor.close();
        }

        return answer;
    }

    /**
     * Never null: with no row both halves are null.
     */
    public <A, B> Pair<A, B> executeOne(Query query, Class<A> first, Class<B> second) {
        Cursor cursor = open(query);
        try {
            return cursor.moveToFirst()
                    ? new Pair<>(value(cursor, 0, first), value(cursor, 1, second))
                    : new Pair<A, B>(null, null);
        } finally {
            cursor.close();
        }
    }

    public <T> List<T> execute(TypedQuery<T> query) {
        List<T> answer = new ArrayList<>();
        Cursor cursor = open(query);
        try {
            while (cursor.moveToNext()) {
                answer.add(query.read(cursor));
            }
        } finally {
            cursor.close();
        }

        return answer;
    }

    /**
     * Null when there is no row.
     */
    public <T> T executeOne(TypedQuery<T> query) {
        Cursor cursor = open(query);
        try {
            return cursor.moveToFirst() ? query.read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static Cursor open(Query query) {
        return Database.connection().rawQuery(query.getSql(), query.getArguments());
    }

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
            value = cursor.getLong(column) != 0;
        } else if (type == Double.class) {
            value = cursor.getDouble(column);
        } else if (type == Float.class) {
            value = cursor.getFloat(column);
        } else if (type == byte[].class) {
            value = cursor.getBlob(column);
        } else {
            throw new IllegalArgumentException("Unsupported column type: " + type);
        }

        return type.cast(value);
    }
}
