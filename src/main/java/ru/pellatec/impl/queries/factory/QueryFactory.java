package ru.pellatec.impl.queries.factory;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.IsTableExistsQuery;
import ru.pellatec.impl.queries.Query;

/**
 * Builds the queries whose form depends on the town database prepared last.
 */
public final class QueryFactory {

    private static volatile boolean openingHoursPresent;

    private QueryFactory() {
    }

    public static void configure() {
        openingHoursPresent = DatabaseHelper.executeOne(new IsTableExistsQuery("opening_hours"));
    }

    /**
     * Those of the organizations open on that day (TimeToolKit's day index) at that minute of the
     * day. A town without opening hours has none open.
     */
    public static Query workAtQuery(List<Long> organizationsIds, String dayIndex, String minuteOfDay) {
        if (!openingHoursPresent) {
            return new Query("SELECT NULL WHERE 0");
        }

        List<Object> arguments = new ArrayList<Object>(organizationsIds);
        arguments.add(dayIndex);
        arguments.add(minuteOfDay);
        arguments.add(minuteOfDay);

        return new Query("SELECT DISTINCT organization_id FROM opening_hours WHERE organization_id IN ("
                + Query.placeholders(organizationsIds.size()) + ") AND day = CAST(? AS INTEGER) AND open_minute <= CAST(? AS INTEGER)"
                + " AND close_minute > CAST(? AS INTEGER)", arguments.toArray());
    }
}
