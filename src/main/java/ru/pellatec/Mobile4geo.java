/*
 * Application subclass that applies the saved language before any component starts, and exposes
 * process-wide statics. attachBaseContext runs before onCreate, so the base context already
 * carries the preferred locale. onCreate then stores the application context and a LocationService
 * in static fields read by the static getters, and resets an instance counter kept in
 * MapActivity's preferences to zero. The statics are null until onCreate has run.
 */
package ru.pellatec;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.location.LocationService;

public final class Mobile4geo extends Application {

    private static Context context;

    private static LocationService locationService;

    @Override
    public void onCreate() {

        super.onCreate();

        context = getApplicationContext();
        locationService = new LocationService(context);

        SharedPreferences metaSettings = getSharedPreferences(MapActivity.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = metaSettings.edit();
        editor.putInt("MapActivityInstanceCounter", 0);
        editor.apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        String lang = Actions.getPreferenceLanguage(base);
        // When no language was ever stored, this writes the chosen fallback back to the
        // preferences, so it is fixed from the next start on.
        Context context = Actions.changeApplicationLanguage(base, lang);
        super.attachBaseContext(context);
    }

    public static Context getAppContext() {
        return context;
    }


    public static LocationService getLocationService() {
        return locationService;
    }

    public static String getStringResource(int identificator) {


        return context.getResources().getString(identificator);

    }

    public static Locale getLocale() {
        return context.getResources().getConfiguration().locale;
    }


    public static String[] getLocalizedStringArray(String language, int id) {
        Resources standardResources = context.getResources();

        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = new Locale(language);

        // A separate configuration context is built so the application's own resources keep their
        // current locale.
        Resources localeResources = context.createConfigurationContext(config).getResources();
        return localeResources.getStringArray(id);
    }

    public static String getLocalizedString(String language, int id) {
       Resources standardResources = context.getResources();
       Configuration config = new Configuration(standardResources.getConfiguration());
       config.locale = new Locale(language);

       Resources localeResources = context.createConfigurationContext(config).getResources();
       return localeResources.getString(id);
   }

}
