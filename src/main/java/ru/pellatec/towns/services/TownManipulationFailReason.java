package ru.pellatec.towns.services;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;

/**
 * Why installing a town failed; getReason gives the text shown to the user.
 */
public enum TownManipulationFailReason {
    DOWNLOADING_FAIL(R.string.town_downloading_fail),
    UNPACKING_FAIL(R.string.town_unpacking_fail),
    INSTALLING_FAIL(R.string.town_installing_fail);

    private final int reasonId;

    TownManipulationFailReason(int reasonId) {
        this.reasonId = reasonId;
    }

    public String getReason() {
        return Mobile4geo.getStringResource(reasonId);
    }
}
