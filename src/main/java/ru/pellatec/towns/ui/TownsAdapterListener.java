package ru.pellatec.towns.ui;

public interface TownsAdapterListener {

    void onInstalledTownClicked(long townId);

    /**
     * Called on the UI thread when the rows have changed.
     */
    void notifyUiDataChanged();
}
