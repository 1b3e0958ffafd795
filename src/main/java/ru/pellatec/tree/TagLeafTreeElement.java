package ru.pellatec.tree;

import android.app.Activity;

import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.fragments.OnFoundItemClicksManager;

/**
 * A tag of the rubric tree; a tap searches the organizations of the tag.
 */
public class TagLeafTreeElement extends LeafTreeElement {

	public TagLeafTreeElement(String name, long tagId, int levelOfNesting, CompositeTreeElement root,
			CompositeTreeElement parent) {
		super(name, tagId, levelOfNesting, root, parent);
	}

	@Override
	public void onElementClicked(Activity activity) {
		OnFoundItemClicksManager.onFoundItemClick(new FoundItem(treeElementId, treeElementName),
				FoundCategory.Type.TAG, activity);
	}
}
