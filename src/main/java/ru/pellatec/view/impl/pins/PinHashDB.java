/*
 * Builds every pin in the constructor, running one query and passing each row to the base class's
 * add, so the pins are ready once construction returns. Rows come in organization id order, and
 * getPins keeps that order.
 */
package ru.pellatec.view.impl.pins;

import android.database.Cursor;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.TypedQuery;
import ru.pellatec.impl.queries.i18n.I18nHelper;
import ru.pellatec.system.WorldOffset;

/**
 * Pins from the town database: each organization at its building's point, grouped by abstract
 * organization (brand), named in the database locale.
 */
public class PinHashDB extends PinHash {

    public PinHashDB() {
        DatabaseHelper.execute(new TypedQuery<Void>(
                "SELECT o.id, g.x, g.y, o.abstract_organization_id, i.name FROM organization o"
                        + " JOIN geoobject g ON g.id = o.building_id"
                        + " LEFT JOIN organization_i18n i ON i.organization_id = o.id AND i.locale = ?"
                        + " ORDER BY o.id", I18nHelper.getLocale()) {
            @Override
            public Void read(Cursor row) {
                // Columns 1 and 2 are the building's world coordinates. WorldOffset is subtracted
                // before rounding to whole units, which puts these pins in the same shifted frame
                // as the file-loaded ones. Column 0 is the organization id.
                Pin pin = new Pin((int) Math.round(row.getDouble(1) - WorldOffset.x()),
                        (int) Math.round(row.getDouble(2) - WorldOffset.y()), row.getLong(0));
                // The name comes through the LEFT JOIN, so it is null when the organization has no
                // entry for the current locale.
                pin.setName(row.getString(4));
                // isNull is checked first so that a missing brand reaches add as null, which gives
                // the pin a group of its own.
                add(pin, row.isNull(3) ? null : row.getLong(3));
                return null;
            }
        });
    }
}
