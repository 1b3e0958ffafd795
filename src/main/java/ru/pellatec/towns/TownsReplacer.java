package ru.pellatec.towns;

import java.io.File;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.IO;
import ru.pellatec.towns.services.TownManipulationException;

/**
 * Puts a replacement town in the place of an installed one. The installed town's directory name
 * is kept, since the last town is remembered by that name.
 */
public final class TownsReplacer {

    private TownsReplacer() {
    }

    public static void replace(TownDescriptor current, TownDescriptor replacement) throws TownManipulationException {
        File currentDirectory = current.getTownDirectory();
        File oldDirectory = new File(currentDirectory.getParentFile(), currentDirectory.getName() + ".old");
        IO.deleteQuietly(oldDirectory);
        if (!currentDirectory.renameTo(oldDirectory)) {
            throw new TownManipulationException("Cannot move away " + currentDirectory);
        }
        if (!replacement.getTownDirectory().renameTo(currentDirectory)) {
            oldDirectory.renameTo(currentDirectory);
            throw new TownManipulationException("Cannot move " + replacement.getTownDirectory() + " to " + currentDirectory);
        }
        IO.deleteQuietly(oldDirectory);
    }
}
