/*
 * Shows a grid of popular rubrics and starts a tag search when one is tapped. The rubric table is
 * built once, when the class loads. Each entry pairs an id with an icon and a name; the entries
 * are ordered by organization count from most to fewest, and everything from the first zero-count
 * entry onward is cut off. The grid adapter and the click handler both index this one trimmed
 * array, so a grid position maps directly to a rubric.
 */
package ru.pellatec.impl.search.launchmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.Arrays;
import java.util.Comparator;

import ru.pellatec.R;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.fragments.OnFoundItemClicksManager;

public class PopularRubricsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Filled once by the static block below and shared by every instance, so the grid order is
     * fixed at class load and is not sorted again later.
     */
    private static final RubricsGridAdapter.Rubric[] RUBRICS;
    static {
        // The order written here does not matter, because the array is sorted by organization
        // count below.
        RubricsGridAdapter.Rubric[] rubrics = new RubricsGridAdapter.Rubric[] {
                new RubricsGridAdapter.Rubric(1464746662L, R.drawable.ic_autoshop, R.string.rubric_autoshop),
                new RubricsGridAdapter.Rubric(436L, R.drawable.ic_car_wash, R.string.rubric_car_wash),
                new RubricsGridAdapter.Rubric(447L, R.drawable.ic_fuel_station, R.string.rubric_fuel),
                new RubricsGridAdapter.Rubric(32768L, R.drawable.ic_pharmacy, R.string.rubric_pharmacy),
                new RubricsGridAdapter.Rubric(49L, R.drawable.ic_bank, R.string.rubric_bank),
                new RubricsGridAdapter.Rubric(50L, R.drawable.ic_atm, R.string.rubric_atm),
                new RubricsGridAdapter.Rubric(159L, R.drawable.ic_tap, R.string.rubric_tap),
                new RubricsGridAdapter.Rubric(129100802L, R.drawable.ic_lunch, R.string.rubric_lunch),
                new RubricsGridAdapter.Rubric(254L, R.drawable.ic_hospital, R.string.rubric_hospital),
                new RubricsGridAdapter.Rubric(862L, R.drawable.ic_bistro, R.string.rubric_bistro),
                new RubricsGridAdapter.Rubric(238L, R.drawable.ic_hotel, R.string.rubric_hotel),
                new RubricsGridAdapter.Rubric(160L, R.drawable.ic_delivery, R.string.rubric_delivery),
                new RubricsGridAdapter.Rubric(161L, R.drawable.ic_coffee, R.string.rubric_coffee),
                new RubricsGridAdapter.Rubric(414L, R.drawable.ic_food, R.string.rubric_food),
                new RubricsGridAdapter.Rubric(366L, R.drawable.ic_shoe_repair, R.string.rubric_shoe_repair),
                new RubricsGridAdapter.Rubric(163L, R.drawable.ic_restaurant, R.string.rubric_restaurant),
                new RubricsGridAdapter.Rubric(438L, R.drawable.ic_service_station, R.string.rubric_service_station),
                new RubricsGridAdapter.Rubric(355L, R.drawable.ic_supermarket, R.string.rubric_supermarket),
                new RubricsGridAdapter.Rubric(444L, R.drawable.ic_tire, R.string.rubric_tire),
                new RubricsGridAdapter.Rubric(525L, R.drawable.ic_emergency, R.string.rubric_emergency),
                new RubricsGridAdapter.Rubric(231L, R.drawable.ic_barbershop, R.string.rubric_barbershop),
                new RubricsGridAdapter.Rubric(458756L, R.drawable.ic_sights, R.string.rubric_sights),
        };

        Arrays.sort(rubrics, new Comparator<RubricsGridAdapter.Rubric>() {
            @Override public int compare(RubricsGridAdapter.Rubric lhs, RubricsGridAdapter.Rubric rhs) {
                // Subtracting gives descending order: for counts 12 (lhs) and 30 (rhs), the result
                // 18 is positive, so the 30-count rubric comes first.
                return rhs.getOrganizationsNumber() - lhs.getOrganizationsNumber();
            }
        });

        // keep only rubrics that have organizations (sorted descending, so stop at the first empty one)
        int cut = 0;
        // If no rubric has zero organizations, the loop runs to the end and cut equals the array
        // length, so all 22 are kept. If the first rubric is empty, cut is 0 and the grid is
        // empty.
        for (cut = 0; cut < rubrics.length; cut++) {
            if (rubrics[cut].getOrganizationsNumber() == 0) {
                break;
            }
        }

        // copyOf with length cut keeps indices 0 to cut - 1; for example, counts sorted to 9, 4,
        // 0, 0 give cut 2 and keep the first two.
        RUBRICS = Arrays.copyOf(rubrics, cut);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popular_rubrics, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.rubrics_grid);
        gridView.setAdapter(new RubricsGridAdapter(getActivity(), RUBRICS));
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes RUBRICS directly because the grid adapter was given the same array.
        RubricsGridAdapter.Rubric rubric = RUBRICS[position];
        // The rubric is passed on as a found item of tag type, carrying its id and localized name.
        OnFoundItemClicksManager.onFoundItemClick(
                new FoundItem(rubric.getId(), rubric.getLocalizedName()),
                FoundCategory.Type.TAG,
                getActivity());
    }
}
