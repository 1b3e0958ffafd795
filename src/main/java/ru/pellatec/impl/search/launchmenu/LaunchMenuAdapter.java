/*
 * Supplies the three launch-menu pages in order: popular rubrics, tag groups and search history,
 * with titles taken from string resources in the same order. The history page is filled on demand,
 * because the adapter gives the history fragment a pending task that builds a result from stored
 * history and displays it. When the result is not empty, a clear button is added as the list
 * footer. Tapping it wipes both the search and route histories and runs the load again.
 */
package ru.pellatec.impl.search.launchmenu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;

import ru.pellatec.R;
import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.SearchResult;
import ru.pellatec.impl.search.ui.SearchResultHistoryCreator;
import ru.pellatec.impl.search.ui.fragments.SearchResultDisplayParameters;
import ru.pellatec.impl.search.ui.fragments.TagGroupFragment;
import ru.pellatec.motorcarroute.RouteSearchHistory;
import ru.pellatec.system.LocationToolKit;

public class LaunchMenuAdapter extends FragmentPagerAdapter {

    /**
     * The fragments are created once and kept for the adapter's lifetime, so getItem returns the
     * same instance for a position on every call.
     */
    private final PopularRubricsFragment rubricsFragment = new PopularRubricsFragment();
    private final TagGroupFragment tagGroupFragment = new TagGroupFragment();
    private final LaunchMenuHistoryFragment historyFragment = new LaunchMenuHistoryFragment();

    private final Fragment[] fragments;
    private final String[] tabTitles;

    private final FragmentActivity activity;

    public LaunchMenuAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        // This order must match tabTitles below, because getItem and getPageTitle index both
        // arrays by the same position.
        fragments = new Fragment[] { rubricsFragment, tagGroupFragment, historyFragment };
        tabTitles = new String[] {
                resourceString(R.string.tab_popular),
                resourceString(R.string.tab_rubrics),
                resourceString(R.string.tab_history)
        };
        // Loading is handed to the history fragment, which decides when to run this task.
        historyFragment.setPendingDisplayTask(new Runnable() {
            @Override public void run() {
                loadSearchHistory();
            }
        });
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    private void loadSearchHistory() {
        SearchResult searchResult = new SearchResultHistoryCreator().create();
        View listFooterView = null;
        // An empty result gets no clear button, and the fragment is given a null footer instead.
        if (!searchResult.isEmpty()) {
            Button clearHistoryButton = new Button(activity);
            clearHistoryButton.setText(resourceString(R.string.clear_history));
            clearHistoryButton.setBackgroundResource(R.xml.btn_default);
            clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both histories are cleared because the history page merges search items with
                    // route entries.
                    SearchHistory.clear();
                    RouteSearchHistory.clear();
                    // Calling the method again rebuilds the page from the cleared histories and
                    // decides afresh whether a footer is needed.
                    loadSearchHistory();
                }
            });
            listFooterView = clearHistoryButton;
        }
        historyFragment.display(
                searchResult,
                new SearchResultDisplayParameters(LocationToolKit.getUserLocation(), shouldBeBrief(searchResult)),
                listFooterView
        );
    }

    /**
     * Rows are shown in brief form unless the primary found category is organizations.
     */
    private boolean shouldBeBrief(SearchResult searchResult) {
        return searchResult.getPrimaryFoundCategory().getType() != FoundCategory.Type.ORGANIZATION;
    }

    private String resourceString(int resource) {
        return activity.getString(resource);
    }
}
