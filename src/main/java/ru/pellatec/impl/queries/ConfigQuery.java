package ru.pellatec.impl.queries;

/**
 * The value of a config key, such as "protocol" or "domain".
 */
public class ConfigQuery extends Query {

    public ConfigQuery(String key) {
        super("SELECT value FROM config WHERE key = ?", key);
    }
}
