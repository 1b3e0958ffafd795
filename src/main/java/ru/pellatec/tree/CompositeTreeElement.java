/*
 * A tree node whose children are spliced into and out of the root's child list, so that list also
 * serves as the flat list of visible rows. Each node registers itself with its parent when it is
 * constructed. Clicking a closed node inserts its direct children right after it in the root list.
 * Clicking an open node recursively closes every descendant and removes it from that list.
 */
package ru.pellatec.tree;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CompositeTreeElement implements TreeElement {

	private boolean opened = false;
	/**
	 * Tree children in insertion order. getChildren returns this same list object, so for the root
	 * it is also the visible row list.
	 */
	private List<TreeElement> children;

	private final String treeElementName;
	private final long treeElementId;
	private final int levelOfNesting;

	private final CompositeTreeElement root;
	private final CompositeTreeElement parent;

	public final static int DEFAULT_CHILDREN_COUNT = 3;

	public CompositeTreeElement(String name, long treeElementId, int levelOfNesting, CompositeTreeElement root,
			CompositeTreeElement parent) {
		this.children = new ArrayList<TreeElement>(DEFAULT_CHILDREN_COUNT);
		this.treeElementName = name;
		this.treeElementId = treeElementId;
		this.levelOfNesting = levelOfNesting;
		this.root = root;
		this.parent = parent;
		// A null parent marks the root. Every other node appends itself to its parent here, before
		// the constructor returns.
		if (parent != null)
			parent.addChild(this);
	}

	@Override
	public void close() {
		opened = false;
	}

	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public void onElementClicked(Activity activity) {
		if (opened)
			// data was loaded, just hide it
			closeAllTreeElements(this);
		else {
			openTreeElement();
		}
	}

	private void openTreeElement() {

		// Example: with root list [A, B] and A's children [a1, a2], opening A inserts at index 1,
		// giving [A, a1, a2, B].
		int indexOfThis = root.getChildren().indexOf(this);

		root.getChildren().addAll(indexOfThis + 1, children);

		opened = true;
	}

	private void closeAllTreeElements(TreeElement element) {
		List<TreeElement> rootChildren = root.getChildren();
		List<TreeElement> children = element.getChildren();
		if (children != null) {
			// Depth-first: grandchildren are closed and removed before the direct children
			// themselves are removed from the root list.
			for (TreeElement child : children) {
				closeAllTreeElements(child);
				child.close();
				if (child.getChildren() != null)
					rootChildren.removeAll(child.getChildren());
			}
			rootChildren.removeAll(children);
		}
		element.close();
	}

	public void addChild(TreeElement element) {
		children.add(element);
	}

	public void removeChild(TreeElement element) {
		children.remove(element);
	}

	public List<TreeElement> getChildren() {
		return children;
	}

	public int getLevelOfNesting() {
		return levelOfNesting;
	}

	public long getTreeElementId() {
		return treeElementId;
	}

	@Override
	public CompositeTreeElement getParent() {
		return parent;
	}

	public CompositeTreeElement getRoot() {
		return root;
	}

	public String toString() {
		return treeElementName;
	}

}
