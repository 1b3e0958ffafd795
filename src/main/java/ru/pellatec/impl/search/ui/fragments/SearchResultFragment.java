package ru.pellatec.impl.search.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.SearchResult;

/**
 * A list of the primary category of a search result. A tap on a found item goes to
 * OnFoundItemClicksManager.
 */
public class SearchResultFragment extends Fragment {

	protected LayoutInflater inflater;
	/**
	 * The rows shown, as prepareListItems made them; set before getAdapter is called.
	 */
	protected List foundItems;

	private ListView listView;
	private View listFooter;
	private Runnable pendingDisplayTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		listView = new ListView(getActivity());
		listFooter = null;
		return listView;
	}

	/**
	 * Runs the display task each time the list view is made.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (pendingDisplayTask != null) pendingDisplayTask.run();
	}

	/**
	 * Runs the display task again each time a pager shows the list as its current page.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && listView != null && pendingDisplayTask != null) pendingDisplayTask.run();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
	}

	/**
	 * The task fills the list; it runs now if the list view exists, and whenever it is made.
	 */
	public void setPendingDisplayTask(Runnable task) {
		pendingDisplayTask = task;
		if (listView != null) task.run();
	}

	/**
	 * Shows the result, replacing any earlier footer by listFooterOrNull.
	 */
	public void display(SearchResult result, SearchResultDisplayParameters parameters, View listFooterOrNull) {
		final FoundCategory category = result.getPrimaryFoundCategory();
		foundItems = prepareListItems(category);
		if (listFooter != null) listView.removeFooterView(listFooter);
		listFooter = listFooterOrNull;
		if (listFooter != null) listView.addFooterView(listFooter);
		listView.setAdapter(getAdapter(parameters, category, foundItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item != null && item.getClass() == FoundItem.class)
					OnFoundItemClicksManager.onFoundItemClick((FoundItem) item, category.getType(),
							getActivity());
			}
		});
	}

	/**
	 * A new, changeable list of the category's items.
	 */
	protected List prepareListItems(FoundCategory category) {
		return new ArrayList<Object>(category.getFoundItems());
	}

	protected ListAdapter getAdapter(final SearchResultDisplayParameters parameters, final FoundCategory category,
			final List items) {
		return new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return makeListItem(items.get(position), convertView, category, parameters);
			}
		};
	}

	/**
	 * A row with the item's name.
	 */
	protected View makeListItem(Object item, View convertView, FoundCategory category,
			SearchResultDisplayParameters parameters) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getActivity());
		row.setText(item.toString());
		return row;
	}
}
