/*
 * Tests OrganizationToolKit's queries against the sample town, which is loaded before each test.
 * The queries are organizations by tag, filters by web site, e-mail and opening hours, the
 * advertiser check and reducing a list to the closest branch. The filter helper runs filterIds
 * with a single filter and sorts the answer, so its order does not matter. Hour filters depend on
 * the current day.
 */
package ru.pellatec.system;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import ru.pellatec.impl.search.ui.OrganizationsFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On the sample town (stubs/townbuilder/sample-town.txt): 201-203 are the branches of one coffee
 * brand, 204 a cafe without a web site, e-mail or hours, 205 a restaurant open 12:00-02:00 and an
 * advertiser, 208 a pharmacy open round the clock, 211 a bank with a banner but no colour, open
 * on weekdays.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationToolKitTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void loadSampleTown() throws Exception {
        ConfigurationTest.loadSampleTown(temp.newFolder());
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    /**
     * The answer is copied into a list and sorted so it can be compared with a sorted list of
     * expected ids.
     */
    private static List<Long> filter(List<Long> ids, OrganizationsFilter filter) {
        List<Long> answer = new ArrayList<>(OrganizationToolKit.filterIds(ids, EnumSet.of(filter)));
        Collections.sort(answer);
        return answer;
    }

    @Test
    public void givesOneOrganizationOfEachBrandOfATag() {
        // Tag 161 gives 201 for the brand with branches 201-203, plus 204; the other two branches
        // are left out.
        assertEquals(ids(201L, 204L), OrganizationToolKit.getOrganizationsIdsFromTag(161));
    }

    @Test
    public void filtersByWebSiteAndEmail() {
        assertEquals(ids(201L, 205L), filter(ids(201L, 204L, 205L), OrganizationsFilter.HasWebSite));
        assertEquals(ids(205L), filter(ids(201L, 204L, 205L), OrganizationsFilter.HasEmail));
        assertTrue(OrganizationToolKit.isFilterTypeApplicableForAnyOfOrganizations(OrganizationsFilter.HasEmail, ids(204L, 205L)));
        assertFalse(OrganizationToolKit.isFilterTypeApplicableForAnyOfOrganizations(OrganizationsFilter.HasWebSite, ids(204L)));
    }

    @Test
    public void filtersByOpeningHours() {
        // Only the round-the-clock pharmacy is open at any moment; 204 has no hours, so it never
        // matches.
        assertEquals(ids(208L), filter(ids(204L, 208L), OrganizationsFilter.WorksNow));

        // The expected answer depends on the day only for bank 211, which opens on weekdays.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekday = today != Calendar.SATURDAY && today != Calendar.SUNDAY;
        // WorksAt reads the hour and minute from data stored on the enum constant, so each setting
        // holds until the next call replaces it. At 10:00, 201 matches but 205 does not, since it
        // opens at 12:00.
        OrganizationsFilter.WorksAt.setAdditionalData(Pair.of(10, 0));
        assertEquals(weekday ? ids(201L, 211L) : ids(201L), filter(ids(201L, 204L, 205L, 211L), OrganizationsFilter.WorksAt));
        OrganizationsFilter.WorksAt.setAdditionalData(Pair.of(23, 0));
        assertEquals(ids(205L), filter(ids(201L, 204L, 205L), OrganizationsFilter.WorksAt));
        // At 1:30 only 205 matches, since its hours run past midnight until 02:00.
        OrganizationsFilter.WorksAt.setAdditionalData(Pair.of(1, 30));
        assertEquals(ids(205L), filter(ids(201L, 204L, 205L), OrganizationsFilter.WorksAt));
    }

    @Test
    public void tellsAnAdvertiser() {
        assertTrue(OrganizationToolKit.isOrganizationAdvertiser(205));
        assertFalse(OrganizationToolKit.isOrganizationAdvertiser(211));
        assertFalse(OrganizationToolKit.isOrganizationAdvertiser(201));
        // An id that no organization has is not an advertiser.
        assertFalse(OrganizationToolKit.isOrganizationAdvertiser(999));
    }

    /**
     * Branch 201 is replaced by 203, the branch closest to the point. 999 is dropped, and 204,
     * which has no other branches, stays.
     */
    @Test
    public void leavesTheClosestBranch() {
        // map point (900, 600) is building 110, where branch 203 stands; 999 has no pin
        assertEquals(ids(203L, 204L), OrganizationToolKit.leaveClosestBranch(ids(201L, 999L, 204L), 900, 600));
    }
}
