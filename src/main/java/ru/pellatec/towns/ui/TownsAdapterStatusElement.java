/*
 * A status row shows a resource string, with an optional suffix joined by a space. It has no check
 * box or click handling, so the three setters below do nothing.
 */
package ru.pellatec.towns.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.pellatec.R;

/**
 * A status row of the towns list: a text, with an optional addition such as town names.
 */
final class TownsAdapterStatusElement implements TownsAdapterElement {

    private final int textId;
    private final String addition;

    TownsAdapterStatusElement(int textId, String addition) {
        this.textId = textId;
        this.addition = addition;
    }

    @Override
    public View inflate(LayoutInflater inflater) {
        return inflater.inflate(R.layout.town_list_status, null);
    }

    @Override
    public void update(View view) {
        // When the addition is null, only the resource text appears. An empty addition leaves the
        // text followed by a single space.
        String text = view.getContext().getString(textId);
        ((TextView) view.findViewById(R.id.town_list_status_text)).setText(addition == null ? text : text + " " + addition);
    }

    @Override
    public boolean ownsView(View view) {
        // A recycled view that holds the status text id is taken to have this layout and is
        // reused.
        return view.findViewById(R.id.town_list_status_text) != null;
    }

    @Override
    public void setOnCheckingClickListener(OnCheckingClickListener onCheckingClickListener) {
    }

    @Override
    public void setChecked(boolean isChecked) {
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
    }
}
