package ru.pellatec.impl.queries;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The tables of the database that hold geometries, one per primitive (point, line, polygon).
 */
public final class DBInfo {

    private static final Collection<String> PRIMITIVE_TABLES = Collections.unmodifiableList(
            Arrays.asList("primitive_point", "primitive_line", "primitive_polygon"));

    private DBInfo() {
    }

    public static Collection<String> getPrimitiveTables() {
        return PRIMITIVE_TABLES;
    }
}
