package ru.pellatec.impl.search.i18n;

import java.util.List;

/**
 * How one kind of object is searched: the full-text tables to look in.
 */
public class FtsElement {

	public enum Type {
		ORGANIZATION, TAG, STREET, ADDRESS
	}

	private final Type type;
	private final List<FtsStrategy> strategies;

	public FtsElement(Type type, List<FtsStrategy> strategies) {
		this.type = type;
		this.strategies = strategies;
	}

	public Type getType() {
		return type;
	}

	public List<FtsStrategy> getStrategies() {
		return strategies;
	}
}
