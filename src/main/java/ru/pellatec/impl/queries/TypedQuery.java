package ru.pellatec.impl.queries;

/**
 * A query that turns each result row into a T itself.
 */
public abstract class TypedQuery<T> extends Query implements RowReader<T> {

    protected TypedQuery(String sql, Object... arguments) {
        super(sql, arguments);
    }
}
