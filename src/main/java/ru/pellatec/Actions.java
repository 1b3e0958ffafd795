/*
 * Reads, stores and applies the user's interface language. The chosen value is kept in the default
 * shared preferences under "language". When nothing is stored, getPreferenceLanguage falls back to
 * the device language if it is one of the listOfLanguagesValues entries, and to "en_US" otherwise.
 * changeApplicationLanguage saves the value and then applies it. restoreLanguageIntoContext
 * re-reads the stored value and applies it to an existing context's resources.
 */
package ru.pellatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

public class Actions {

	public static final String LANGUAGE_IS_NOT_SPECIFIED = "languageIsNotSpecified";
	public static final String DEFAULT_APPLICATION_LANGUAGE = "en_US";

	public static String RUN_FIND_ROUTE_ASYNC_TASK = "ru.pellatec.Actions.RUN_FIND_ROUTE_ASYNC_TASK";

	public static String getPreferenceLanguage(Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		String locale = settings.getString("language",
				LANGUAGE_IS_NOT_SPECIFIED);
		
		String[] availableLanguagesAsStrings = context.getResources()
				.getStringArray(R.array.listOfLanguagesValues);
		
		ArrayList<String> availableLanguages = new ArrayList<String>(
					      Arrays.asList(availableLanguagesAsStrings));

		// The marker comes back only when the key was never written, so any stored value, even one
		// missing from the resource array, is returned unchanged.
		if (locale.equals(LANGUAGE_IS_NOT_SPECIFIED)) {
			return getDefaultLanguage(availableLanguages);
		} else {
			return locale;
		}

	}

	public static Context changeApplicationLanguage(Context context, String language) {
		saveLanguage(context, language);
		return changeLanguage(context, localeFromLanguage(language));

	}

	/**
	 * Apply new configuration to the context
	 */
	public static Context changeLanguage(Context context, Locale locale) {

		Resources resources = context.getResources();
		Configuration currentConfig = resources.getConfiguration();

		Configuration config = new Configuration(currentConfig);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config.setLocale(locale);
			// On N and later the passed context's resources are left as they were, so callers must
			// use the returned context to see the new locale.
			context = context.createConfigurationContext(config);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}

		return context;
	}

	public static Context restoreLanguageIntoContext(Context context) {
		Context appContext = context.getApplicationContext();
		String lang = getPreferenceLanguage(appContext);
		Locale locale = localeFromLanguage(lang);

		Resources resources = context.getResources();
		Configuration currentConfig = resources.getConfiguration();

		Configuration config = new Configuration(currentConfig);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}

		resources.updateConfiguration(config, resources.getDisplayMetrics());

		return context;
	}


	public static void saveLanguage(Context context, String lang) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Changes the process-wide default locale as a side effect of saving, not only the stored
		// preference.
		Locale myLocale = localeFromLanguage(lang);
		Locale.setDefault(myLocale);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", lang);
		// commit writes synchronously, so the value is stored before changeApplicationLanguage
		// goes on to apply it; the success flag is ignored.
		editor.commit();
	}

	private static String getDefaultLanguage(ArrayList<String> availableLanguages) {
		// Only the bare language code of the device locale, such as "ru" from ru_RU, is looked up
		// in the array.
		String language = Locale.getDefault().getLanguage();
		if (!availableLanguages.contains(language)) {
			return DEFAULT_APPLICATION_LANGUAGE;
		}
		return language;
	}

	private static Locale localeFromLanguage(String language) {

		Locale locale;
		try {

			// Strings such as "en_US" parse into language and country; any failure, including
			// malformed or null input, falls back to the current default locale instead of
			// throwing.
			locale = LocaleUtils.toLocale(language);
		} catch (Throwable e) {
			locale = Locale.getDefault();
		}

		return locale;
	}

}
