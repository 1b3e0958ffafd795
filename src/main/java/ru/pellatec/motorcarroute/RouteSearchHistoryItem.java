package ru.pellatec.motorcarroute;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;

import ru.pellatec.impl.AbstractArrayAdapterElement;

/**
 * One stored route search: its ends, when it was made and in which town. As a list row it shows
 * the names of its ends.
 */
public final class RouteSearchHistoryItem implements AbstractArrayAdapterElement, Serializable {

	private static final long serialVersionUID = 1L;

	private final EndPoint start;
	private final EndPoint finish;
	private final long time;
	// Passed as 0 by the only caller; its meaning is not fixed yet, it is only kept.
	private final int kind;
	private final long townId;

	public RouteSearchHistoryItem(EndPoint start, EndPoint finish, long time, int kind, long townId) {
		this.start = start;
		this.finish = finish;
		this.time = time;
		this.kind = kind;
		this.townId = townId;
	}

	public EndPoint getStart() {
		return start;
	}

	public EndPoint getFinish() {
		return finish;
	}

	public long getTime() {
		return time;
	}

	public long getTownId() {
		return townId;
	}

	@Override
	public boolean isSuitable(View view) {
		return view instanceof TextView;
	}

	@Override
	public View inflate(LayoutInflater inflater) {
		return new TextView(inflater.getContext());
	}

	@Override
	public void setup(View view) {
		((TextView) view).setText(start.getDisplayName() + " \u2192 " + finish.getDisplayName());
	}

	@Override
	public void clear(View view) {
		((TextView) view).setText("");
	}
}
