/*
 * Every mutator is synchronized and ends in changed(). That method copies the current rows into a
 * new list under the lock and posts it to the listeners, so the UI side never iterates the
 * editor's own lists. Town row objects persist across edits. Progress text and update data set on
 * them therefore last until the row is removed or recreated, as markAsDownloadedElementWith does.
 */
package ru.pellatec.towns.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pellatec.R;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.OnUiThreadRunner;
import ru.pellatec.towns.TownUpdateData;

/**
 * Owns the rows of the towns list: installed towns, one status row, and downloadable towns, in
 * that order. It may be called from any thread; each change is handed to the listeners on the UI
 * thread.
 */
final class TownsAdapterElementsEditor {

    interface Listener {
        void onElementsChanged(List<TownsAdapterElement> elements);
    }

    private final OnUiThreadRunner uiThreadRunner;
    /**
     * Copy-on-write, so the posted loop can iterate while listeners are added or removed.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<TownsAdaptersInstalledTown> installedTowns = new ArrayList<>();
    private final List<TownsAdapterDownloadableTown> downloadableTowns = new ArrayList<>();
    /**
     * Null when no status row is shown; a new element is created for each status change.
     */
    private TownsAdapterElement status;

    TownsAdapterElementsEditor(OnUiThreadRunner uiThreadRunner) {
        this.uiThreadRunner = uiThreadRunner;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void clear() {
        installedTowns.clear();
        downloadableTowns.clear();
        status = null;
        changed();
    }

    /**
     * Duplicates are not checked, so adding a town that is already present gives two rows.
     */
    public synchronized void addInstalledTowns(List<TownDescriptor> towns) {
        for (TownDescriptor town : towns) {
            installedTowns.add(new TownsAdaptersInstalledTown(town));
        }
        changed();
    }

    public synchronized void removeInstalledTown(TownDescriptor town) {
        // Removes every row with that id, not only the first.
        removeWithId(installedTowns, town.getTownId());
        changed();
    }

    public synchronized void addDownloadableTown(TownUpdateData town) {
        downloadableTowns.add(new TownsAdapterDownloadableTown(town));
        changed();
    }

    public synchronized void addDownloadableTowns(Collection<TownUpdateData> towns) {
        for (TownUpdateData town : towns) {
            downloadableTowns.add(new TownsAdapterDownloadableTown(town));
        }
        changed();
    }

    public synchronized void clearDownloadableTowns() {
        downloadableTowns.clear();
        changed();
    }

    public synchronized void hideLoadingTextOfElementWith(TownDescriptor town) {
        // Looks in both the installed and the downloadable rows.
        for (TownsAdapterTownElement element : townElements()) {
            if (element.getTownId() == town.getTownId()) {
                element.setProgressText(null);
            }
        }
        changed();
    }

    /**
     * The downloaded town moves from the downloadable rows to the installed ones.
     */
    public synchronized void markAsDownloadedElementWith(TownDescriptor town) {
        removeWithId(downloadableTowns, town.getTownId());
        // Any installed row with the id is removed first, so a re-downloaded update does not
        // appear twice. The new row has no update data, so the pending size disappears.
        removeWithId(installedTowns, town.getTownId());
        installedTowns.add(new TownsAdaptersInstalledTown(town));
        changed();
    }

    public synchronized void setDownloadingTownsStatus(Collection<TownDescriptor> towns) {
        StringBuilder names = new StringBuilder();
        for (TownDescriptor town : towns) {
            // Joins names with a comma. For example, towns A and B give "A, B", and an empty
            // collection gives an empty, non-null addition.
            names.append(names.length() == 0 ? "" : ", ").append(town.getTownName());
        }
        status = new TownsAdapterStatusElement(R.string.update_downloading, names.toString());
        changed();
    }

    public synchronized void setLoadingDownloadableTownsStatus() {
        status = new TownsAdapterStatusElement(R.string.loading, null);
        changed();
    }

    public synchronized void setInternetUnavailableStatus(View.OnClickListener onRetryClickListener) {
        TownAdapterRetryElement retry = new TownAdapterRetryElement();
        // The listener is set on the element here. TownsAdapter sets click listeners only on
        // installed-town rows, so it does not replace this one.
        retry.setOnClickListener(onRetryClickListener);
        status = retry;
        changed();
    }

    public synchronized void unsetStatus() {
        status = null;
        changed();
    }

    public synchronized void updateSizesBy(Collection<TownUpdateData> updates) {
        for (TownUpdateData update : updates) {
            // Every installed row with a matching id gets the update. Updates for towns that are
            // not installed are ignored.
            for (TownsAdaptersInstalledTown town : installedTowns) {
                if (town.getTownId() == update.getTownDescriptor().getTownId()) {
                    town.setUpdateData(update);
                }
            }
        }
        changed();
    }

    private List<TownsAdapterTownElement> townElements() {
        List<TownsAdapterTownElement> elements = new ArrayList<>();
        elements.addAll(installedTowns);
        elements.addAll(downloadableTowns);
        return elements;
    }

    private static void removeWithId(List<? extends TownsAdapterTownElement> elements, long townId) {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<? extends TownsAdapterTownElement> i = elements.iterator();
        while (i.hasNext()) {
            if (i.next().getTownId() == townId) {
                i.remove();
            }
        }
    }

    private void changed() {
        // Built while the caller holds the lock, so it is a consistent copy that later edits do
        // not change.
        final List<TownsAdapterElement> elements = new ArrayList<>();
        elements.addAll(installedTowns);
        if (status != null) {
            elements.add(status);
        }
        elements.addAll(downloadableTowns);
        // The runnable captures only the copy, but the element objects inside it are still shared
        // with the editor.
        uiThreadRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onElementsChanged(elements);
                }
            }
        });
    }
}
