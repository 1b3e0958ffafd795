/*
 * A list row that shows a retry prompt. It has no checked state, and it keeps its click listener
 * attached to whichever view it last bound, even if the listener is set after binding.
 */
package ru.pellatec.towns.ui;

import android.view.LayoutInflater;
import android.view.View;

import ru.pellatec.R;

final class TownAdapterRetryElement implements TownsAdapterElement {
	private View.OnClickListener onClickListener;
	private View lastView;
	
	@Override
	public View inflate(LayoutInflater inflater) {
		return inflater.inflate(R.layout.town_list_retry, null);
	}

	@Override
	public void update(View view) {
		// Remembers the bound view, so a later setOnClickListener can reach it.
		lastView = view;
		lastView.setOnClickListener(onClickListener);
	}

	@Override
	public boolean ownsView(View view) {
		// Recognises a recycled view as its own by the retry content id inside it.
		return view.findViewById(R.id.town_list_retry_content) != null;
	}

	@Override
	public void setOnCheckingClickListener(OnCheckingClickListener onCheckingClickListener) { }

	@Override
	public void setChecked(boolean isChecked) { }

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		// Applies the new listener at once when a view is already bound. Otherwise update()
		// attaches it on the next bind.
		if (lastView != null) {
			lastView.setOnClickListener(onClickListener);
		}
	}
}
