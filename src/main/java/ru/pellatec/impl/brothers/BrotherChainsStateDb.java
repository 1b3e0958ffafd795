/*
 * Finds an organization's brothers with a single SQL self-join on the organization table.
 */
package ru.pellatec.impl.brothers;

import java.util.List;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.Query;

/**
 * Chains from the town database: organizations with the same abstract organization.
 */
public class BrotherChainsStateDb implements BrotherChainsState {

    @Override
    public List<Long> getBrothersOf(long organizationId) {
        // Returns the rows sharing abstract_organization_id with the given one, minus itself, in
        // ascending id order. A NULL abstract id matches nothing, since NULL = NULL is not true in
        // SQL.
        return DatabaseHelper.execute(new Query("SELECT b.id FROM organization o"
                + " JOIN organization b ON b.abstract_organization_id = o.abstract_organization_id"
                + " WHERE o.id = ? AND b.id <> o.id ORDER BY b.id", organizationId), Long.class);
    }
}
