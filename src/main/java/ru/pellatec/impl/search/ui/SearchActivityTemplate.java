package ru.pellatec.impl.search.ui;

import java.io.Serializable;

/**
 * What the search screen starts with: the text to search and a flag that both callers set (its
 * meaning is not fixed by them; it is only kept).
 */
public class SearchActivityTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String searchText;
	private final boolean flag;

	public SearchActivityTemplate(String searchText, boolean flag) {
		this.searchText = searchText;
		this.flag = flag;
	}

	public String getSearchText() {
		return searchText;
	}

	public boolean getFlag() {
		return flag;
	}
}
