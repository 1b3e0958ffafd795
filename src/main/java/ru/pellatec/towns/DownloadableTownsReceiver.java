package ru.pellatec.towns;

import java.util.Collection;
import java.util.List;

import ru.pellatec.impl.TownDescriptor;

/**
 * Lists the towns of the download server (Configuration.getDownloadScript), without the given
 * installed ones. Throws IllegalStateException when the list cannot be had.
 */
public class DownloadableTownsReceiver {

    public Collection<TownUpdateData> getDownloadableTownsWithout(List<TownDescriptor> installed) {
        throw new UnsupportedOperationException("the download.php request and response of the town download server are not written yet");
    }
}
