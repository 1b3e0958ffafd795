package ru.pellatec.impl.queries.i18n;

import java.util.concurrent.Callable;

import ru.pellatec.Mobile4geo;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.DatabaseLocaleManager;

/**
 * Picks the database locale of localized columns: the town's supported locale that fits the
 * device language (DatabaseLocaleManager).
 */
public final class I18nHelper {

    private I18nHelper() {
    }

    /**
     * Reads the supported locales of the town database just prepared.
     */
    public static void configure() {
        DatabaseLocaleManager.resetWith(DatabaseHelper.instance(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Configuration.isTownChosen();
            }
        });
    }

    /**
     * A locale such as "ru-RU", as the locale columns of the database hold it.
     */
    public static String getLocale() {
        return DatabaseLocaleManager.getLocaleFor(Mobile4geo.getAppContext().getResources().getConfiguration());
    }
}
