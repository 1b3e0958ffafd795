/*
 * Shows the launch-menu history page as one list that merges found search items with stored route
 * searches, newest first by each item's time. The list is prepared by extending the base
 * fragment's items. Rows come from a HistoryArrayAdapter whose search-result rows are built by the
 * base fragment's makeListItem.
 */
package ru.pellatec.impl.search.launchmenu;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.fragments.SearchResultDisplayParameters;
import ru.pellatec.impl.search.ui.fragments.SearchResultFragment;
import ru.pellatec.motorcarroute.RouteSearchHistory;
import ru.pellatec.motorcarroute.RouteSearchHistoryItem;

public class LaunchMenuHistoryFragment extends SearchResultFragment {

    @Override
    protected List prepareListItems(FoundCategory category) {
        // The addAll call below needs the list returned by the base class to be mutable.
        List items = super.prepareListItems(category);
        items.addAll(RouteSearchHistory.getHistory());
        Collections.sort(items, new Comparator() {
            @Override public int compare(Object lhs, Object rhs) {
                // The arguments are swapped so that larger times come first; for items with times
                // 5 and 9, the item with 9 sorts ahead.
                return Long.valueOf(getTime(rhs)).compareTo(getTime(lhs));
            }
        });
        return items;
    }

    @Override protected ListAdapter getAdapter(
            final SearchResultDisplayParameters parameters,
            final FoundCategory primaryFoundCategory,
            List items) {
        // the adapter is built on the fragment's own foundItems list
        return new HistoryArrayAdapter(inflater, foundItems) {
            @Override protected View createSearchResultView(Object item, View convertView) {
                return makeListItem(item, convertView, primaryFoundCategory, parameters);
            }

            @Override protected Activity getActivity() {
                return LaunchMenuHistoryFragment.this.getActivity();
            }
        };
    }

    /**
     * Only elements whose exact class is FoundItem or RouteSearchHistoryItem have a time here, and
     * any other element makes the sort throw.
     */
    private long getTime(Object item) {
        final Class<?> clazz = item.getClass();
        if (clazz == FoundItem.class) {
            return ((FoundItem) item).getTime();
        } else if (clazz == RouteSearchHistoryItem.class) {
            return ((RouteSearchHistoryItem) item).getTime();
        }
        throw new IllegalArgumentException(String.format("search item type '%s' is not supported", item.getClass()));
    }
}
