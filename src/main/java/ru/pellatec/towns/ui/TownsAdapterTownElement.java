/*
 * Base of the installed and downloadable town rows. It binds the name, the progress text or the
 * subclass's information line, and the check box to a town_list_item view. It reports check box
 * taps to the listener that the adapter sets. Subclasses supply only information.
 */
package ru.pellatec.towns.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.pellatec.R;
import ru.pellatec.impl.TownDescriptor;

/**
 * A town row: a check box, the town name, and a line of information that the installing progress
 * replaces while it runs.
 */
abstract class TownsAdapterTownElement implements TownsAdapterElement {

    private final TownDescriptor townDescriptor;
    private OnCheckingClickListener onCheckingClickListener;
    private View.OnClickListener onClickListener;
    /**
     * Set by the adapter from its checked map before each update, and also changed by a tap on the
     * check box.
     */
    private boolean checked;
    /**
     * Volatile because setProgressText may run on a different thread from update, which reads it
     * once into a local.
     */
    private volatile String progressText;

    TownsAdapterTownElement(TownDescriptor townDescriptor) {
        this.townDescriptor = townDescriptor;
    }

    public TownDescriptor getTownDescriptor() {
        return townDescriptor;
    }

    public long getTownId() {
        return townDescriptor.getTownId();
    }

    void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    protected abstract String information(View view);

    @Override
    public View inflate(LayoutInflater inflater) {
        return inflater.inflate(R.layout.town_list_item, null);
    }

    @Override
    public void update(View view) {
        ((TextView) view.findViewById(R.id.town_name)).setText(townDescriptor.getTownName());
        String progress = progressText;
        ((TextView) view.findViewById(R.id.town_info)).setText(progress != null ? progress : information(view));
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.town_checkbox);
        checkBox.setChecked(checked);
        // The listener is set again on each bind, because a recycled check box may last have been
        // bound to another element.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = checkBox.isChecked();
                if (onCheckingClickListener != null) {
                    onCheckingClickListener.onCheckingClick(TownsAdapterTownElement.this, checked);
                }
            }
        });
        // Passing null for rows without a click listener clears any listener that a recycled view
        // still holds from an installed row.
        view.setOnClickListener(onClickListener);
        view.setLongClickable(true);
    }

    @Override
    public boolean ownsView(View view) {
        return view.findViewById(R.id.town_name) != null;
    }

    @Override
    public void setOnCheckingClickListener(OnCheckingClickListener onCheckingClickListener) {
        this.onCheckingClickListener = onCheckingClickListener;
    }

    @Override
    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
