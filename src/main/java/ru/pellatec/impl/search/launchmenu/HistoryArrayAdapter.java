/*
 * A list adapter over a mixed list of found search items and route history entries, choosing one
 * of two row kinds by each element's exact runtime class. Search-result rows are built by the
 * subclass through createSearchResultView. Route rows are inflated, reset and filled by the route
 * entry itself, and a tap on one starts a public-transport route search on the hosting map
 * activity.
 */
package ru.pellatec.impl.search.launchmenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.motorcarroute.RouteSearchHistoryItem;
import ru.pellatec.view.MapView;

public abstract class HistoryArrayAdapter extends BaseAdapter {

    /**
     * The row type ids are instance constants set in the constructor; getItemViewType must return
     * values from 0 to HISTORY_ITEM_TYPE_COUNT - 1 so that ListView can recycle views.
     */
    public final int SEARCH_RESULT;
    public final int ROUTE;
    public final int HISTORY_ITEM_TYPE_COUNT;

    private LayoutInflater inflater;
    private final List items;

    public HistoryArrayAdapter(LayoutInflater inflater, List items) {
        SEARCH_RESULT = 0;
        ROUTE = 1;
        HISTORY_ITEM_TYPE_COUNT = 2;
        this.inflater = inflater;
        this.items = items;
    }

    @Override public int getItemViewType(int position) {
        Object item = getItem(position);
        final Class<?> clazz = item.getClass();
        // The check compares exact classes, so a subclass of FoundItem or RouteSearchHistoryItem
        // is not matched and reaches the exception.
        if (clazz == FoundItem.class) {
            return SEARCH_RESULT;
        } else if (clazz == RouteSearchHistoryItem.class) {
            return ROUTE;
        }
        throw new IllegalArgumentException(String.format("search item type '%s' is not supported", item.getClass()));
    }

    @Override public int getCount() {
        return items.size();
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        // The position is used as the id, so ids follow positions and not items.
        return position;
    }

    @Override public int getViewTypeCount() {
        return HISTORY_ITEM_TYPE_COUNT;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (getItemViewType(position) == SEARCH_RESULT) {
            return createSearchResultView(item, convertView);
        }
        // Any row that is not a search result is treated as a route entry, because getItemViewType
        // throws for every other class.
        final RouteSearchHistoryItem routeItem = (RouteSearchHistoryItem) item;
        if (convertView == null) {
            convertView = routeItem.inflate(inflater);
        }
        // A recycled view may still show another route, so it is cleared before setup fills it.
        routeItem.clear(convertView);
        routeItem.setup(convertView);
        // A new listener is set on each bind so that a tap uses the route at the current position,
        // not the one the recycled view showed earlier.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MapView.getRouteManager().getRouteConditions()
                        .setStartAndFinish(routeItem.getStart(), routeItem.getFinish());
                // MapActivity.searchRoute keeps public transport searches alone
                MapView.getRouteManager().getRouteConditions().setTransportType(RouteConditions.TransportType.PUBLIC);
                ((MapActivity) getActivity()).searchRoute();
            }
        });
        return convertView;
    }

    protected abstract View createSearchResultView(Object item, View convertView);

    /**
     * The route click handler casts this result to MapActivity, so the host must be a MapActivity.
     */
    protected abstract Activity getActivity();
}
