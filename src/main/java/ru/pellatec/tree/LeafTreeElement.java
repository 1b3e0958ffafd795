/*
 * Base for childless tree nodes. It registers with its parent on construction, is never open and
 * ignores close. Its children are null, which the adapter and the composite's closing code test to
 * tell a leaf from a composite.
 */
package ru.pellatec.tree;

import java.util.List;

public abstract class LeafTreeElement implements TreeElement {

	protected final String treeElementName;
	protected final long treeElementId;

	private final int levelOfNesting;

	private final CompositeTreeElement root;
	private final CompositeTreeElement parent;

	public LeafTreeElement(String name, long treeElementId, int levelOfNesting, CompositeTreeElement root,
			CompositeTreeElement parent) {
		this.treeElementName = name;
		this.treeElementId = treeElementId;
		this.levelOfNesting = levelOfNesting;
		this.root = root;
		this.parent = parent;
		if (parent != null)
			parent.addChild(this);
	}

	@Override
	public void close() {

	}

	@Override
	public List<TreeElement> getChildren() {
		// Null, not an empty list, because callers treat null as the leaf marker.
		return null;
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

	@Override
	public boolean isOpen() {
		return false;
	}

}
