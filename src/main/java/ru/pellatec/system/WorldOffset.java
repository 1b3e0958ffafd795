package ru.pellatec.system;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Pair;
import ru.pellatec.impl.queries.Query;

/**
 * The whole EPSG:3395 metres subtracted from the town's coordinates, so that map coordinates stay
 * small enough for floats. The town database holds it; it is the origin the town's data were
 * written against.
 */
public final class WorldOffset {

    private static volatile int x;
    private static volatile int y;

    private WorldOffset() {
    }

    public static int x() {
        return x;
    }

    public static int y() {
        return y;
    }

    /**
     * Reads the offset of the chosen town from its prepared database; 0 where none is stored.
     */
    public static void configure() {
        TownDescriptor town = Configuration.getChosenTown();
        Pair<Integer, Integer> offset = town == null ? new Pair<Integer, Integer>(null, null)
                : DatabaseHelper.executeOne(new Query("SELECT offset_x, offset_y FROM town WHERE id = ?",
                        town.getTownId()), Integer.class, Integer.class);
        x = offset.getFirst() == null ? 0 : offset.getFirst();
        y = offset.getSecond() == null ? 0 : offset.getSecond();
    }
}
