package ru.pellatec.impl.queries;

import java.util.List;

/**
 * Those of the organizations that have an e-mail contact.
 */
public class HaveMailQuery extends Query {

    public HaveMailQuery(List<Long> organizationsIds) {
        super("SELECT DISTINCT organization_id FROM contact WHERE dtype = ? AND organization_id IN ("
                + placeholders(organizationsIds.size()) + ")", withFirst("EmailContact", organizationsIds));
    }
}
