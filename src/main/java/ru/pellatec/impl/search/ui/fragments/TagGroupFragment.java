/*
 * Builds the tree from one query of tag rows, each a tag with its parent id, by grouping the rows
 * under their parent and recursing from the null parent down. The adapter field doubles as the
 * loaded flag: onCreateView clears it, and showTree runs from onCreateView or setUserVisibleHint,
 * whichever first finds the fragment visible with a view present.
 */
package ru.pellatec.impl.search.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pellatec.R;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Pair;
import ru.pellatec.impl.queries.TagsQuery;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.tree.CompositeTreeElement;
import ru.pellatec.tree.TagGroupArrayAdapter;
import ru.pellatec.tree.TagLeafTreeElement;
import ru.pellatec.tree.TreeElement;

/**
 * The rubric tree of the chosen town. The list shows the root's children; opening and closing a
 * rubric edits that list in place. The tree is loaded when the fragment is first seen, so a pager
 * page made in advance loads nothing.
 */
public class TagGroupFragment extends Fragment {

	private ListView listView;
	private TagGroupArrayAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		// A new view has no tree yet; clearing the adapter lets the visibility check load it
		// again.
		adapter = null;
		if (getUserVisibleHint()) showTree();
		return listView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Both conditions matter: without a view there is nothing to fill, and a set adapter means
		// this view is already loaded.
		if (isVisibleToUser && listView != null && adapter == null) showTree();
	}

	private void showTree() {
		adapter = new TagGroupArrayAdapter(getActivity(), R.layout.group_title, loadTagTree().getChildren());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TreeElement element = adapter.getItem(position);
				element.onElementClicked(getActivity());
				// The click may have changed the list under the adapter, so the adapter must
				// redraw.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The root of CompositeTreeElement rubrics with TagLeafTreeElement tags.
	 */
	private CompositeTreeElement loadTagTree() {
		Map<Long, List<FoundItem>> children = new HashMap<>();
		for (Pair<FoundItem, Long> tag : DatabaseHelper.execute(new TagsQuery())) {
			// Top-level tags have a null parent id and collect under the null key, which HashMap
			// allows.
			if (!children.containsKey(tag.getSecond())) children.put(tag.getSecond(), new ArrayList<FoundItem>());
			children.get(tag.getSecond()).add(tag.getFirst());
		}
		CompositeTreeElement root = new CompositeTreeElement("", 0, 0, null, null);
		addChildren(root, root, null, children);
		return root;
	}

	private void addChildren(CompositeTreeElement root, CompositeTreeElement parent, Long parentId,
			Map<Long, List<FoundItem>> children) {
		// A tag that no row names as parent has nothing to add, so the recursion ends here.
		if (!children.containsKey(parentId)) return;
		for (FoundItem tag : children.get(parentId)) {
			int level = parent.getLevelOfNesting() + 1;
			// A tag becomes a rubric only when some row names it as parent. Its level is one past
			// its parent's, so with the root at 0, top-level tags get 1 and their children 2. The
			// new elements are not kept here; they get root and parent when they are constructed.
			if (children.containsKey(tag.getId()))
				addChildren(root, new CompositeTreeElement(tag.getName(), tag.getId(), level, root, parent), tag.getId(),
						children);
			else new TagLeafTreeElement(tag.getName(), tag.getId(), level, root, parent);
		}
	}
}
