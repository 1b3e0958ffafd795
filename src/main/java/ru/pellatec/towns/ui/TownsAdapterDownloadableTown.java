package ru.pellatec.towns.ui;

import android.text.format.Formatter;
import android.view.View;

import ru.pellatec.towns.TownUpdateData;

/**
 * The row of a town that the server offers: its download size.
 */
final class TownsAdapterDownloadableTown extends TownsAdapterTownElement {

    private final TownUpdateData updateData;

    TownsAdapterDownloadableTown(TownUpdateData updateData) {
        super(updateData.getTownDescriptor());
        this.updateData = updateData;
    }

    @Override
    protected String information(View view) {
        return Formatter.formatShortFileSize(view.getContext(), updateData.getSize());
    }
}
