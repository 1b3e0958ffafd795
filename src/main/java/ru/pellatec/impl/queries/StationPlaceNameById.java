/*
 * Keys station_place_i18n by stop id and by the I18nHelper locale taken when the query is built,
 * and reads the name from the single selected column.
 */
package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.queries.i18n.I18nHelper;

/**
 * A stop's name in the database locale.
 */
public class StationPlaceNameById extends TypedQuery<String> {

    public StationPlaceNameById(long stationPlaceId) {
        super("SELECT name FROM station_place_i18n WHERE station_place_id = ? AND locale = ?",
                stationPlaceId, I18nHelper.getLocale());
    }

    @Override
    public String read(Cursor row) {
        return row.getString(0);
    }
}
