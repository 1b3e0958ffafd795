package ru.pellatec.impl.queries;

/**
 * Whether the town database has the config table.
 */
public class CheckConfigPresentQuery extends IsTableExistsQuery {

    public CheckConfigPresentQuery() {
        super("config");
    }
}
