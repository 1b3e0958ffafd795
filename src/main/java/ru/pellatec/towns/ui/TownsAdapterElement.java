package ru.pellatec.towns.ui;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the towns list.
 */
interface TownsAdapterElement {

    View inflate(LayoutInflater inflater);

    /**
     * Shows this element in a view that it owns.
     */
    void update(View view);

    boolean ownsView(View view);

    void setOnCheckingClickListener(OnCheckingClickListener onCheckingClickListener);

    void setChecked(boolean isChecked);

    void setOnClickListener(View.OnClickListener onClickListener);
}
