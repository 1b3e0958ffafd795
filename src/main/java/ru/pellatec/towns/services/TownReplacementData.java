package ru.pellatec.towns.services;

import ru.pellatec.impl.TownDescriptor;

/**
 * The chosen town and its freshly unpacked replacement, waiting in the installing folder.
 */
public class TownReplacementData {

    private final TownDescriptor currentTown;
    private final TownDescriptor replacement;

    public TownReplacementData(TownDescriptor currentTown, TownDescriptor replacement) {
        this.currentTown = currentTown;
        this.replacement = replacement;
    }

    public TownDescriptor getCurrentTown() {
        return currentTown;
    }

    public TownDescriptor getReplacement() {
        return replacement;
    }
}
