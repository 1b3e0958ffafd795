/*
 * Static entry points that pass each query on to the database wrapper held by Configuration. The
 * wrapper is fetched again on every call, so each query runs against whichever town database was
 * prepared last.
 */
package ru.pellatec.impl.database;

import java.util.List;

import ru.pellatec.impl.queries.Query;
import ru.pellatec.impl.queries.TypedQuery;
import ru.pellatec.system.Configuration;

/**
 * Static access to the database of the town currently prepared (Configuration's wrapper).
 */
public final class DatabaseHelper {

    /**
     * Never instantiated; the class is used only through its static methods.
     */
    private DatabaseHelper() {
    }

    /**
     * Gives callers only the NativeDatabase view: the table check and the single-column execute.
     */
    public static NativeDatabase instance() {
        return Configuration.getDatabaseWrapper();
    }

    public static <T> T executeOne(TypedQuery<T> query) {
        return Configuration.getDatabaseWrapper().executeOne(query);
    }

    public static <T> List<T> execute(TypedQuery<T> query) {
        return Configuration.getDatabaseWrapper().execute(query);
    }

    public static <T> T executeOne(Query query, Class<T> type) {
        return Configuration.getDatabaseWrapper().executeOne(query, type);
    }

    public static <T> List<T> execute(Query query, Class<T> type) {
        return Configuration.getDatabaseWrapper().execute(query, type);
    }

    /**
     * Reads the first two columns of the first row, each as its own class.
     */
    public static <A, B> Pair<A, B> executeOne(Query query, Class<A> first, Class<B> second) {
        return Configuration.getDatabaseWrapper().executeOne(query, first, second);
    }

    public static <A, B> List<Pair<A, B>> execute(Query query, Class<A> first, Class<B> second) {
        return Configuration.getDatabaseWrapper().execute(query, first, second);
    }
}
