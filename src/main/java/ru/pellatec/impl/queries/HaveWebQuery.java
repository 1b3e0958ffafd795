package ru.pellatec.impl.queries;

import java.util.List;

/**
 * Those of the organizations that have a web page contact.
 */
public class HaveWebQuery extends Query {

    public HaveWebQuery(List<Long> organizationsIds) {
        super("SELECT DISTINCT organization_id FROM contact WHERE dtype = ? AND organization_id IN ("
                + placeholders(organizationsIds.size()) + ")", withFirst("WebPageContact", organizationsIds));
    }
}
