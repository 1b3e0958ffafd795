/*
 * Pairs a locale with the FTS element of each object kind; getElement is a plain map lookup, so a
 * kind missing from the map gives null.
 */
package ru.pellatec.impl.search.i18n;

import java.util.Locale;
import java.util.Map;

/**
 * The full-text search set-up of one locale.
 */
public class FtsLocaleData {

	private final Locale locale;
	private final Map<FtsElement.Type, FtsElement> elements;

	public FtsLocaleData(Locale locale, Map<FtsElement.Type, FtsElement> elements) {
		this.locale = locale;
		this.elements = elements;
	}

	public Locale getLocale() {
		return locale;
	}

	public FtsElement getElement(FtsElement.Type type) {
		return elements.get(type);
	}
}
