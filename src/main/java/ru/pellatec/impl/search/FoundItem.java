package ru.pellatec.impl.search;

/**
 * One search hit: an organization, tag, street or address with its display name. An item read
 * from the search history also knows its kind and when it was stored.
 */
public final class FoundItem {

	private final long id;
	private final String name;
	private final FoundCategory.Type type;
	private final long time;

	public FoundItem(long id, String name) {
		this(id, name, null, 0);
	}

	public FoundItem(long id, String name, FoundCategory.Type type, long time) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The kind of a history item; null for an item of a search result, whose category tells it.
	 */
	public FoundCategory.Type getType() {
		return type;
	}

	/**
	 * When the item was stored in the search history; 0 for other items.
	 */
	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return name;
	}
}
