package ru.pellatec.impl.queries;

/**
 * The locales the database has texts in, such as "ru-RU", in the table's order.
 */
public class SupportedByDatabaseLocalesQuery extends Query {

    public SupportedByDatabaseLocalesQuery() {
        super("SELECT locale FROM locale_supported_locales ORDER BY rowid");
    }
}
