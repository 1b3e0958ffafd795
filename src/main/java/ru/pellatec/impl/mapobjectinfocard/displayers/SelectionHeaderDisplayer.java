package ru.pellatec.impl.mapobjectinfocard.displayers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fills the header of the info card: the whole text, a brief text or a thumbnail.
 */
public abstract class SelectionHeaderDisplayer {

	private static final int PADDING = 8;

	private final Context context;

	public SelectionHeaderDisplayer(Context context) {
		this.context = context;
	}

	public abstract void displayWholeTextOn(ViewGroup viewGroup);

	public abstract void displayThumbnailOn(ViewGroup viewGroup);

	public abstract void displayBriefTextOn(ViewGroup viewGroup);

	/**
	 * A header line in the card's text style.
	 */
	protected TextView constructTextView(CharSequence text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setPadding(PADDING, PADDING / 2, PADDING, PADDING / 2);
		return view;
	}
}
