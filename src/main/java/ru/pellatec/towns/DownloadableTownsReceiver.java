package ru.pellatec.towns;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;

/**
 * Lists the towns of the download server (Configuration.getDownloadScript), without the given
 * installed ones. Throws IllegalStateException when the list cannot be had.
 */
public class DownloadableTownsReceiver {

    public Collection<TownUpdateData> getDownloadableTownsWithout(List<TownDescriptor> installed) {
        try {
            return TownsServerRecords.get(Configuration.getDownloadScript() + "without=" + TownsServerRecords.idList(installed, false));
        } catch (IOException e) {
            throw new IllegalStateException("The list of downloadable towns could not be had", e);
        }
    }
}
