package ru.pellatec.impl.queries;

import android.database.Cursor;
import android.util.Pair;

/**
 * Each transport type's index with its key: bus, bustaxi, tram or trolley.
 */
public class TransportTypeKeysQuery extends TypedQuery<Pair<Integer, String>> {

    public TransportTypeKeysQuery() {
        super("SELECT id, key FROM transport_type ORDER BY id");
    }

    @Override
    public Pair<Integer, String> read(Cursor row) {
        return new Pair<>(row.getInt(0), row.getString(1));
    }
}
