package ru.pellatec.impl.queries;

/**
 * The advertiser's banner file name and colour; both are null for other organizations.
 */
public class OrganizationBannerAndColorQuery extends Query {

    public OrganizationBannerAndColorQuery(long organizationId) {
        super("SELECT banner, color FROM organization WHERE id = ?", organizationId);
    }
}
