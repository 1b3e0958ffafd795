package ru.pellatec.towns.ui;

/**
 * Told when the user checks or unchecks a town row.
 */
interface OnCheckingClickListener {

    void onCheckingClick(TownsAdapterElement element, boolean isChecked);
}
