/*
 * Reads one organization with its building id and its name, address and comment in the database
 * locale.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.database.Organization;
import ru.pellatec.impl.queries.i18n.I18nHelper;

public class OrganizationByIdQuery extends TypedQuery<Organization> {

    public OrganizationByIdQuery(String organizationId) {
        // The LEFT JOIN keeps the organization when it has no texts in that locale, leaving them
        // null; arguments follow the placeholders, locale before id.
        super("SELECT o.id, o.building_id, i.name, i.address, i.comment FROM organization o"
                + " LEFT JOIN organization_i18n i ON i.organization_id = o.id AND i.locale = ?"
                + " WHERE o.id = ?", I18nHelper.getLocale(), organizationId);
    }

    @Override
    public Organization read(Cursor row) {
        return new Organization(row.getLong(0), row.getLong(1), row.getString(2), row.getString(3), row.getString(4));
    }
}
