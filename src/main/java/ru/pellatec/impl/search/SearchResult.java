package ru.pellatec.impl.search;

import java.util.List;

/**
 * The categories found for a search, most relevant first. It holds at least one category, so the
 * primary one exists even when nothing was found.
 */
public class SearchResult {

	private final List<FoundCategory> categories;

	public SearchResult(List<FoundCategory> categories) {
		if (categories.isEmpty()) throw new IllegalArgumentException("a search result needs a category");
		this.categories = categories;
	}

	public List<FoundCategory> getCategories() {
		return categories;
	}

	public boolean isEmpty() {
		return getPrimaryFoundCategory().getFoundItems().isEmpty();
	}

	/**
	 * The first category with hits, or the first category when there are none.
	 */
	public FoundCategory getPrimaryFoundCategory() {
		for (FoundCategory category : categories)
			if (!category.getFoundItems().isEmpty()) return category;
		return categories.get(0);
	}
}
