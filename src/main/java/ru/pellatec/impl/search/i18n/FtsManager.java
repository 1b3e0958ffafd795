/*
 * Builds full-text search settings for each locale from a JSON resource and answers which settings
 * to use for a given locale. The constructor reads every entry under "locales" except "default"
 * and turns each into four search elements. Each element holds strategies naming a table and a
 * field, and only strategies whose table exists in the given database are kept. After all locales
 * are loaded, the fallback is chosen as a locale whose country is RU. A lookup tries the exact
 * locale, then any locale of the same language, then that fallback.
 */
package ru.pellatec.impl.search.i18n;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pellatec.impl.database.NativeDatabase;
import ru.pellatec.system.JSONToolKit;

public final class FtsManager {
	
	private final Map<Locale, FtsLocaleData> ftsLocalesData;
	private final FtsLocaleData defaultLocaleData;
	
	public FtsManager(final Resources resources, final int jsonResourceId, NativeDatabase database) {
		ftsLocalesData = new HashMap<Locale, FtsLocaleData>();
		parseJSONResource(resources, jsonResourceId, database);
		// This must follow parsing, since the fallback is picked from the loaded map.
		defaultLocaleData = getDefaultLocaleData();
	}
	
	private void parseJSONResource(final Resources resources, final int jsonResourceId, NativeDatabase database) {
		JSONObject root;
		try {
			root = JSONToolKit.getJSONObjectFromResource(resources, jsonResourceId);
			final JSONObject locales = root.getJSONObject("locales");
			Iterator<String> iter = locales.keys();
			while (iter.hasNext()) {
				String localeAsStr = iter.next();
				// The "default" key is never parsed; the fallback comes from getDefaultLocaleData
				// instead.
				if (localeAsStr.equals("default")) {
					continue;
				}
				parseLocaleData(locales, localeAsStr, database);
			}
		} catch (JSONException e) {
			// A malformed resource, or a locale missing one of the four element arrays, stops
			// construction with an unchecked exception.
			throw new IllegalArgumentException("Exception during JSON parsing occured", e);
		}
	}

	private void parseLocaleData(
			final JSONObject locales,
			String localeAsStr,
			NativeDatabase database
	) throws JSONException {
		final JSONObject localeData = locales.getJSONObject(localeAsStr);
		final Map<FtsElement.Type, FtsElement> elements = new HashMap<FtsElement.Type, FtsElement>();
		elements.put(FtsElement.Type.ORGANIZATION, parseFtsElement(localeData, FtsElement.Type.ORGANIZATION, "fts_organization", database));
		elements.put(FtsElement.Type.TAG, parseFtsElement(localeData, FtsElement.Type.TAG, "fts_tag", database));
		elements.put(FtsElement.Type.STREET, parseFtsElement(localeData, FtsElement.Type.STREET, "fts_street", database));
		elements.put(FtsElement.Type.ADDRESS, parseFtsElement(localeData, FtsElement.Type.ADDRESS, "fts_address", database));
		Locale locale = parseLocale(localeAsStr);
		// Two keys that parse to the same Locale, such as "ru-RU" and "ru_RU", leave only the one
		// parsed last.
		ftsLocalesData.put(locale, new FtsLocaleData(locale, elements));
	}
	
	private FtsElement parseFtsElement(
			final JSONObject localeData,
			FtsElement.Type type,
			String elementName,
			NativeDatabase database
	) throws JSONException {
		final JSONArray array = localeData.getJSONArray(elementName);
		final List<FtsStrategy> strategies = new ArrayList<FtsStrategy>();
		
		for (int i = 0; i < array.length(); ++i){
			final JSONArray strategyLine = array.getJSONArray(i);
			// Each strategy line is an array read by position: the table name at index 0 and the
			// field name at index 2; index 1 is not read.
			final String tableName = strategyLine.getString(0);
			final String fieldName = strategyLine.getString(2);
			
			// Strategies for tables absent from this database are dropped, so an element may end
			// up with no strategies at all.
			if (database.isTableExisting(tableName)) {
				strategies.add(new FtsStrategy(tableName, fieldName));
			}
		}
		
		return new FtsElement(type, strategies);
	}

	private Locale parseLocale(String localeAsStr) {
		// LocaleUtils expects underscores, so "en-US" becomes "en_US", which is language en and
		// country US.
		return LocaleUtils.toLocale(localeAsStr.replace('-', '_'));
	}
	
	private FtsLocaleData getDefaultLocaleData() {
		// HashMap order is unspecified, so with several RU-country locales any one of them may be
		// chosen; with none, the fallback is null.
		for (Locale localeIter : ftsLocalesData.keySet()) {
			if (localeIter.getCountry().equals("RU")) {
				return ftsLocalesData.get(localeIter);
			}
		}
		
		return null;
	}

	public FtsLocaleData getFtsLocaleData(Locale askedLocale) {
		FtsLocaleData result = ftsLocalesData.get(askedLocale);
		if (result != null) {
			return result;
		}
		
		// For a same-language match, asking for en_GB when only en_US is stored returns en_US;
		// with several candidates, the pick follows HashMap order.
		for (Locale localeIter : ftsLocalesData.keySet()) {
			if (localeIter.getLanguage().equals(askedLocale.getLanguage())) {
				return ftsLocalesData.get(localeIter);
			}
		}
		
		// This may be null when no RU-country locale was loaded, so callers can receive null.
		return defaultLocaleData;
	}
	
}
