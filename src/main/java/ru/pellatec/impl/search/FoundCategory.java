package ru.pellatec.impl.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of one kind. HISTORY holds items of every kind, each knowing its own.
 */
public class FoundCategory {

	public enum Type {
		ORGANIZATION, TAG, STREET, ADDRESS, HISTORY
	}

	private final Type type;
	private final List<FoundItem> foundItems;

	public FoundCategory(Type type, List<FoundItem> foundItems) {
		this.type = type;
		this.foundItems = foundItems;
	}

	public Type getType() {
		return type;
	}

	public List<FoundItem> getFoundItems() {
		return foundItems;
	}

	public List<Long> getFoundItemsIds() {
		List<Long> ids = new ArrayList<>(foundItems.size());
		for (FoundItem item : foundItems) ids.add(item.getId());
		return ids;
	}
}
