/*
 * Keeps the list of locales the town database supports and maps the device language onto one of
 * them. The single instance registers itself as a TownListener and fills the list at construction
 * if the gate callable allows it. onTownGeometryLoaded refills the list from the
 * locale_supported_locales table each time town geometry loads.
 */
package ru.pellatec.system;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.NativeDatabase;
import ru.pellatec.impl.queries.SupportedByDatabaseLocalesQuery;

/**
 * Класс управляет сопоставлением локали обратокти наиболее подходящей, поддерживаемой базой.
 */
public final class DatabaseLocaleManager implements TownListener {
    private static final String DEFAULT_LOCALE = "ru-RU";

    private static final DatabaseLocaleManager INSTANCE = new DatabaseLocaleManager();

    private NativeDatabase nativeDatabase = DatabaseHelper.instance();
    /**
     * The gate: the database is queried only once a town has been chosen.
     */
    private Callable<Boolean> mayQueryDatabaseCallable = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return Configuration.isTownChosen();
        }
    };
    /**
     * Rebuilt on each load; it stays empty when the table is absent.
     */
    private final List<String> supportedLocales = new ArrayList<String>(3);

    private DatabaseLocaleManager() {
        Configuration.addTownListener(this);
        tryGatherSupportedLocales();
    }

    public static String getLocaleFor(android.content.res.Configuration config) {
        for (String locale : INSTANCE.supportedLocales) {
            // Substring match on the language code: for language "en", the first entry containing
            // "en", e.g. "en-US", wins. An empty list yields DEFAULT_LOCALE.
            if (locale.contains(config.locale.getLanguage()))
                return locale;
        }

        return DEFAULT_LOCALE;
    }

    /**
     * Реинициализация
     */
    public static void resetWith(NativeDatabase nativeDatabase, Callable<Boolean> mayQueryDatabaseCallable) {
        INSTANCE.nativeDatabase = nativeDatabase;
        INSTANCE.mayQueryDatabaseCallable = mayQueryDatabaseCallable;
        // Reloads only when the new gate returns true; otherwise the previous list is kept.
        INSTANCE.tryGatherSupportedLocales();
    }

    private void tryGatherSupportedLocales() {
        try {
            // Any exception from the gate or the query is logged and swallowed. Since the list is
            // cleared first, a failing query leaves it empty.
            if (mayQueryDatabaseCallable.call()) onTownGeometryLoaded();
        } catch (Exception exception) {
            Log.e("4geo", getClass().toString() + ": exception occured that was not supposed to happen");
        }
    }

    @Override
    public void onTownGeometryLoaded() {
        // Cleared before the table check, so a database without the table ends with no locales
        // rather than the old ones.
        this.supportedLocales.clear();

        if (this.nativeDatabase.isTableExisting("locale_supported_locales")) {
            final List<String> supportedLocales = this.nativeDatabase.execute(new SupportedByDatabaseLocalesQuery(), String.class);
            this.supportedLocales.addAll(supportedLocales);
        }
    }
}
