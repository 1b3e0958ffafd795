/*
 * Reads every contact of one organization, ordered by contact id, each built from its type, value,
 * phone code and comment in the SELECT's column order.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.database.Contact;

/**
 * The contacts of an organization.
 */
public class ContactsByOrganizationIdQuery extends TypedQuery<Contact> {

    public ContactsByOrganizationIdQuery(long organizationId) {
        super("SELECT dtype, value, phone_code, comment FROM contact WHERE organization_id = ? ORDER BY id",
                organizationId);
    }

    @Override
    public Contact read(Cursor row) {
        return new Contact(row.getString(0), row.getString(1), row.getString(2), row.getString(3));
    }
}
