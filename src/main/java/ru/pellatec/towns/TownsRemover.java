/*
 * Removes an installed town by id. Every town in the towns folder with that id has its directory
 * deleted. If it is the chosen town, the database is disconnected and the choice reset first. An
 * id that matches no installed town changes nothing.
 */
package ru.pellatec.towns;

import android.content.Context;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.jni.Database;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.IO;

/**
 * Deletes an installed town. The chosen town is closed and unset first.
 */
public final class TownsRemover {

    private TownsRemover() {
    }

    public static void removeTown(long townId, Context context) {
        for (TownDescriptor town : Configuration.searchForTowns(Configuration.getTownsFolder())) {
            if (town.getTownId() == townId) {
                TownDescriptor chosenTown = Configuration.getChosenTown();
                if (chosenTown != null && chosenTown.getTownId() == townId) {
                    // Disconnecting before the delete keeps the database from holding files that
                    // are about to vanish.
                    Database.disconnect();
                    Configuration.resetTown();
                }
                IO.deleteQuietly(town.getTownDirectory());
            }
        }
    }
}
