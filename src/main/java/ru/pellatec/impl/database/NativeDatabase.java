package ru.pellatec.impl.database;

import java.util.List;

import ru.pellatec.impl.queries.Query;

/**
 * The town database as the search and locale code see it.
 */
public interface NativeDatabase {

    boolean isTableExisting(String table);

    /**
     * The first column of every row, as the given type.
     */
    <T> List<T> execute(Query query, Class<T> type);
}
