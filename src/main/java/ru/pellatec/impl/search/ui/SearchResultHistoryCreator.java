package ru.pellatec.impl.search.ui;

import java.util.Collections;

import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.SearchResult;

/**
 * Makes a search result of the search history: one HISTORY category, newest first.
 */
public class SearchResultHistoryCreator {

	public SearchResult create() {
		return new SearchResult(Collections.singletonList(
				new FoundCategory(FoundCategory.Type.HISTORY, SearchHistory.getItems())));
	}
}
