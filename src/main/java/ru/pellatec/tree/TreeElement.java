package ru.pellatec.tree;

import android.app.Activity;

import java.util.List;

/**
 * A row of the rubric tree. The row label is toString().
 */
public interface TreeElement {

	void close();

	boolean isOpen();

	void onElementClicked(Activity activity);

	/**
	 * The children of a composite element; null for a leaf.
	 */
	List<TreeElement> getChildren();

	CompositeTreeElement getParent();

	int getLevelOfNesting();
}
