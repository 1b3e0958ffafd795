/*
 * Tells whether a geometry id is a row of one primitive table, reading the single EXISTS row as a
 * Boolean.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

public class DoesGeometryBelongToPrimitiveTableQuery extends TypedQuery<Boolean> {

    /**
     * The table must be one of DBInfo.getPrimitiveTables(), since a table name cannot be a
     * parameter.
     */
    public DoesGeometryBelongToPrimitiveTableQuery(long geometryId, String primitiveTable) {
        super("SELECT EXISTS(SELECT 1 FROM " + checked(primitiveTable) + " WHERE id = ?)", geometryId);
    }

    /**
     * Any name not among DBInfo's primitive tables throws IllegalArgumentException before the SQL
     * text is built, so only those names are spliced in.
     */
    private static String checked(String primitiveTable) {
        if (!DBInfo.getPrimitiveTables().contains(primitiveTable)) {
            throw new IllegalArgumentException("Not a primitive table: " + primitiveTable);
        }

        return primitiveTable;
    }

    @Override
    public Boolean read(Cursor row) {
        // EXISTS yields 1 or 0.
        return row.getLong(0) != 0;
    }
}
