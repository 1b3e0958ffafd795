package ru.pellatec.impl.queries;

/**
 * Rows of (organization id, abstract organization id) for the organizations of a tag; the
 * abstract organization (the brand) may be null.
 */
public class OrganizationIdWithAbstractOrganizationIdByTagQuery extends Query {

    public OrganizationIdWithAbstractOrganizationIdByTagQuery(String tagId) {
        super("SELECT o.id, o.abstract_organization_id FROM organization_tag t"
                + " JOIN organization o ON o.id = t.organization_id WHERE t.tag_id = ? ORDER BY o.id", tagId);
    }
}
