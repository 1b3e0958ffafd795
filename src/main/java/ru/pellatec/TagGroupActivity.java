/*
 * Shows the rubric tree by placing a TagGroupFragment as the activity's whole content.
 */
package ru.pellatec;

import android.os.Bundle;

import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.search.ui.fragments.TagGroupFragment;

/**
 * The rubric directory screen: hosts the rubric tree.
 */
public class TagGroupActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the earlier fragment, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new TagGroupFragment()).commit();
	}
}
