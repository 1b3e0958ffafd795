package ru.pellatec.impl.queries;

import java.util.List;

/**
 * Of the given organizations, the one of the lowest id of each brand (abstract organization); an
 * organization without a brand stands for itself.
 */
public class OnePerBrandQuery extends Query {

    public OnePerBrandQuery(List<Long> organizationsIds) {
        super("SELECT MIN(id) FROM organization WHERE id IN (" + placeholders(organizationsIds.size())
                + ") GROUP BY abstract_organization_id, CASE WHEN abstract_organization_id IS NULL THEN id END",
                organizationsIds.toArray());
    }
}
