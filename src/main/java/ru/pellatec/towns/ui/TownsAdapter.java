/*
 * Turns the element lists that TownsAdapterElementsEditor publishes into list rows. It keeps the
 * checked towns apart from those elements, keyed by town id, so checks survive each rebuild of the
 * rows. Installing progress is written into the matching town rows, and it is followed by a
 * refresh posted to the UI thread, as is any change of checked towns. TownsAdapterListener
 * implementations receive those refreshes and the ids of tapped installed towns.
 */
package ru.pellatec.towns.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.OnUiThreadRunner;

/**
 * Shows the rows that the editor hands over, keeps which towns are checked, opens an installed
 * town on a tap and shows the installing progress of each town.
 */
final class TownsAdapter extends ArrayAdapter<TownsAdapterElement> implements TownsAdapterElementsEditor.Listener,
        OnCheckingClickListener {

    private final OnUiThreadRunner uiThreadRunner;
    private final LayoutInflater inflater;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs.
     */
    private final List<TownsAdapterListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps town id to descriptor. Insertion order is the order in which towns were checked, and
     * getCheckedTowns returns them in that order. Guarded by its own monitor.
     */
    private final Map<Long, TownDescriptor> checkedTowns = new LinkedHashMap<>();
    /**
     * Replaced whole by onElementsChanged. It is volatile so that setProgressText, run from
     * another thread, sees the latest list.
     */
    private volatile List<TownsAdapterElement> elements = new ArrayList<>();

    TownsAdapter(Context context, OnUiThreadRunner uiThreadRunner, int resource, List<TownsAdapterElement> elements) {
        super(context, resource, elements);
        this.uiThreadRunner = uiThreadRunner;
        this.inflater = LayoutInflater.from(context);
    }

    public void addListener(TownsAdapterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TownsAdapterListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onElementsChanged(List<TownsAdapterElement> newElements) {
        elements = newElements;
        for (TownsAdapterElement element : newElements) {
            element.setOnCheckingClickListener(this);
            if (element instanceof TownsAdaptersInstalledTown) {
                final long townId = ((TownsAdaptersInstalledTown) element).getTownId();
                element.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (TownsAdapterListener listener : listeners) {
                            listener.onInstalledTownClicked(townId);
                        }
                    }
                });
            }
        }
        // Without this, clear and addAll would each make ArrayAdapter notify on its own. The
        // single refresh goes through the listeners instead.
        setNotifyOnChange(false);
        clear();
        addAll(newElements);
        notifyUiDataChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TownsAdapterElement element = getItem(position);
        // Town rows and status rows use different layouts. A recycled view is therefore reused
        // only when this element recognises it; otherwise a new one is inflated.
        View view = convertView != null && element.ownsView(convertView) ? convertView : element.inflate(inflater);
        if (element instanceof TownsAdapterTownElement) {
            // The editor creates new element objects for some edits, so the check mark is taken
            // from the map by town id rather than trusted from the element.
            synchronized (checkedTowns) {
                element.setChecked(checkedTowns.containsKey(((TownsAdapterTownElement) element).getTownId()));
            }
        }
        element.update(view);
        return view;
    }

    @Override
    public void onCheckingClick(TownsAdapterElement element, boolean isChecked) {
        TownDescriptor town = ((TownsAdapterTownElement) element).getTownDescriptor();
        synchronized (checkedTowns) {
            // Checking an id that is already checked just replaces the entry. Unchecking an id
            // that is not checked does nothing.
            if (isChecked) {
                checkedTowns.put(town.getTownId(), town);
            } else {
                checkedTowns.remove(town.getTownId());
            }
        }
    }

    public Collection<TownDescriptor> getCheckedTowns() {
        synchronized (checkedTowns) {
            return new ArrayList<>(checkedTowns.values());
        }
    }

    public void checkElements(List<TownDescriptor> towns) {
        synchronized (checkedTowns) {
            for (TownDescriptor town : towns) {
                checkedTowns.put(town.getTownId(), town);
            }
        }
        // Posted to the UI thread so this can be called from any thread. onElementsChanged
        // notifies directly because it already runs there.
        postUiDataChanged();
    }

    public void uncheckElements() {
        synchronized (checkedTowns) {
            checkedTowns.clear();
        }
        postUiDataChanged();
    }

    public void onTownsInstallingStarted(TownDescriptor town) {
        setProgressText(town, getContext().getString(ru.pellatec.R.string.loading));
    }

    public void onTownInstallingFinished(TownDescriptor town) {
        setProgressText(town, null);
    }

    public void onTownInstallingProgress(TownDescriptor town, int progress, String operation) {
        // For example, operation "Unpacking" with progress 40 gives "Unpacking 40%".
        setProgressText(town, operation + " " + progress + "%");
    }

    private void setProgressText(TownDescriptor town, String text) {
        if (town == null) {
            return;
        }
        // Every row with the town id gets the text, whether installed or downloadable. Rows that
        // the editor creates later start without it.
        for (TownsAdapterElement element : elements) {
            if (element instanceof TownsAdapterTownElement
                    && ((TownsAdapterTownElement) element).getTownId() == town.getTownId()) {
                ((TownsAdapterTownElement) element).setProgressText(text);
            }
        }
        postUiDataChanged();
    }

    private void postUiDataChanged() {
        uiThreadRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyUiDataChanged();
            }
        });
    }

    private void notifyUiDataChanged() {
        for (TownsAdapterListener listener : listeners) {
            listener.notifyUiDataChanged();
        }
    }
}
