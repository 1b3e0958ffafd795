/*
 * An installed town row. Its information line shows the version, extended by the target version
 * and the download size once updateSizesBy hands it an update.
 */
package ru.pellatec.towns.ui;

import android.text.format.Formatter;
import android.view.View;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.towns.TownUpdateData;

/**
 * The row of an installed town: its version, and the download size once an update is known.
 */
final class TownsAdaptersInstalledTown extends TownsAdapterTownElement {

    private volatile TownUpdateData updateData;

    TownsAdaptersInstalledTown(TownDescriptor townDescriptor) {
        super(townDescriptor);
    }

    void setUpdateData(TownUpdateData updateData) {
        this.updateData = updateData;
    }

    @Override
    protected String information(View view) {
        // Read once into a local, since setUpdateData may run on another thread while this row is
        // drawn.
        TownUpdateData update = updateData;
        String version = getTownDescriptor().getVersion();
        return update == null ? version
                : version + " → " + update.getTownDescriptor().getVersion() + ", " + Formatter.formatShortFileSize(view.getContext(), update.getSize());
    }
}
