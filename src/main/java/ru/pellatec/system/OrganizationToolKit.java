/*
 * Static helpers that narrow lists of organization ids for search and map display. Filtering runs
 * as database queries: filterIds applies each active OrganizationsFilter in turn, and each query
 * takes the ids left by the previous one. filterFound then maps the surviving ids back onto a
 * category's FoundItem objects. Tag lookup fetches (organization id, abstract organization id)
 * pairs, keeps one organization per abstract id and returns the organization ids.
 * leaveClosestBranch replaces each id with the branch nearest a point, using the pin hash held by
 * Configuration.
 */
package ru.pellatec.system;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.pellatec.TimeToolKit;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Pair;
import ru.pellatec.impl.queries.HaveMailQuery;
import ru.pellatec.impl.queries.HaveWebQuery;
import ru.pellatec.impl.queries.OrganizationBannerAndColorQuery;
import ru.pellatec.impl.queries.OrganizationIdWithAbstractOrganizationIdByTagQuery;
import ru.pellatec.impl.queries.factory.QueryFactory;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.OrganizationsFilter;
import ru.pellatec.view.impl.pins.Pin;

public final class OrganizationToolKit {

    /**
     * Ids with no pin in the hash are dropped, so the result can be shorter than the input. Every
     * other id is replaced by the nearest member of the group that groupOf returns for its pin.
     * The output keeps input order, and it can hold the same id twice when two inputs map to the
     * same group.
     */
    public static List<Long> leaveClosestBranch(final List<Long> organizationsIds, final double x, final double y) {
        final List<Long> result = new ArrayList<>(organizationsIds.size());
        for (final Long organizationId : organizationsIds) {
            final Pin pin = Configuration.getPinHash().get(organizationId);
            if (pin != null) {
                Pin closest = null;
                for (final Pin branch : Configuration.getPinHash().groupOf(pin)) {
                    closest = getClosest(closest, branch, x, y);
                }
                result.add(closest.getOrganizationId());
            }
        }
        return result;
    }

    /**
     * A pairwise minimum that tolerates null, seeded with null by the loop, so the first branch
     * wins outright when l is null. On equal distances r is returned, so among tied branches the
     * one met last in the group is kept.
     */
    private static Pin getClosest(final Pin l, final Pin r, final double x, final double y) {
        if (l == null) {
            return r;
        } else if (r == null) {
            return l;
        } else {
            return getDistanceBetween(l, x, y) < getDistanceBetween(r, x, y) ? l : r;
        }
    }

    /**
     * Returns the squared Euclidean distance. The square root is skipped because only the ordering
     * matters: a pin at (3, 4) measured from point (0, 0) gives 25.
     */
    private static double getDistanceBetween(final Pin pin, final double x, final double y) {
        return Math.pow(pin.getX() - x, 2) + Math.pow(pin.getY() - y, 2);
    }

    /**
     * Keeps the first pair seen for each abstract organization id (the second element), drops
     * later pairs and preserves order. For [(1, 7), (2, 7), (3, 8)] the result is [(1, 7), (3,
     * 8)]. A null abstract id counts as one more key, so only the first pair with null survives.
     */
    public static List<Pair<Long, Long>> removeDuplicateWithRepeatingAbstractOrganizations(final List<Pair<Long, Long>> organizationsWithAbstractOrganizationIds) {
        List<Pair<Long, Long>> associatedWithoutRepeating = new ArrayList<>();
        final Set<Long> abstractOrganizationIdsAlreadyUsed = new HashSet<>();
        final int organizationsCount = organizationsWithAbstractOrganizationIds.size();

        if (organizationsWithAbstractOrganizationIds.size() <= organizationsCount) {
            for (final Pair<Long, Long> organizationWithAbstractOrganizationId : organizationsWithAbstractOrganizationIds) {
                final Long abstractOrganizationId = organizationWithAbstractOrganizationId.getSecond();
                if (!abstractOrganizationIdsAlreadyUsed.contains(abstractOrganizationId)) {
                    abstractOrganizationIdsAlreadyUsed.add(abstractOrganizationId);
                    associatedWithoutRepeating.add(organizationWithAbstractOrganizationId);
                }
            }
        } else {
            Log.e("4geo", "SearchActivityContentManager.removeDuplicates(..): organizationsWithAbstractOrganizationIds.size() is bigger than organizationsIds.size()!");
            associatedWithoutRepeating = organizationsWithAbstractOrganizationIds;
        }

        return associatedWithoutRepeating;
    }

    /**
     * Runs the id filters first, then keeps the category's items whose id survived.
     */
    public static List<FoundItem> filterFound(
            final FoundCategory foundCategory,
            final EnumSet<OrganizationsFilter> activeFiltersTypes
    ) {
        List<Long> filteredOrganizationsIds = OrganizationToolKit.filterIds(foundCategory.getFoundItemsIds(), activeFiltersTypes);
        return getFiltredFoundOrganizations(foundCategory.getFoundItems(), filteredOrganizationsIds);
    }

    public static boolean isFilterTypeApplicableForAnyOfOrganizations(
            final OrganizationsFilter relatedFilterType,
            final List<Long> organizations
    ) {
        return findFirstOrganizationForWhichFilterTypeIsApplicable(organizations, relatedFilterType) != null;
    }

    /**
     * Returns one id for which the filter holds, or null.
     * isFilterTypeApplicableForAnyOfOrganizations only tests this result against null.
     */
    private static Long findFirstOrganizationForWhichFilterTypeIsApplicable(
            final List<Long> organizations,
            final OrganizationsFilter relatedFilterType
    ) {
        switch (relatedFilterType) {
            case HasWebSite:
                return DatabaseHelper.executeOne(new HaveWebQuery(organizations), Long.class);
            case HasEmail:
                return DatabaseHelper.executeOne(new HaveMailQuery(organizations), Long.class);
            case WorksNow:
                // The query receives today's day index and the current time in minutes, both as
                // strings.
                return DatabaseHelper.executeOne(QueryFactory.workAtQuery(organizations, Integer.toString(TimeToolKit.dayIndexInRussianFormat()), Integer.toString(TimeToolKit.getCurrentTimeInMinutes())), Long.class);
            // No query runs for this filter. Any non-empty list counts as applicable, whatever
            // hours and minutes the filter carries.
            case WorksAt:
                if (organizations.size() > 0) {
                    return organizations.get(0);
                } else {
                    return null;
                }
            default:
                Log.e("4geo", "An unknown element of OrganizationsFilterType is received and cannot be processed");
                return null;
        }
    }


    /**
     * Iterates the items rather than the ids, so the output keeps the category's item order. The
     * contains lookup scans the id list once for every item.
     */
    private static List<FoundItem> getFiltredFoundOrganizations(final List<FoundItem> organizations, final List<Long> filteredOrganizationsIds) {
        final List<FoundItem> filteredOrganizations = new ArrayList<>(filteredOrganizationsIds.size());
        for (final FoundItem organization : organizations) {
            if (filteredOrganizationsIds.contains(organization.getId())) {
                filteredOrganizations.add(organization);
            }
        }
        return filteredOrganizations;
    }

    /**
     * The input is copied first, so the caller's list is never modified, and an empty filter set
     * returns that copy unchanged. Filters run in EnumSet iteration order, which is the enum's
     * declaration order. Each one queries the database with the ids left by the previous one.
     */
    public static List<Long> filterIds(final List<Long> organizationsIds, final EnumSet<OrganizationsFilter> filtersTypes) {
        List<Long> currentlyFiltered = new ArrayList<>(organizationsIds);
        for (OrganizationsFilter value : filtersTypes) {
            currentlyFiltered = filterIds(currentlyFiltered, value);
        }
        return currentlyFiltered;
    }

    private static List<Long> filterIds(final List<Long> organizationsIds, final OrganizationsFilter filterType) {
        return cutOffExcessByFilterValue(organizationsIds, filterType);
    }

    /**
     * Each case runs one filter's query over the given ids and returns the ids that the query
     * yields.
     */
    private static <T> List<Long> cutOffExcessByFilterValue(final List<Long> organizationsIds, final OrganizationsFilter filterType) {
        switch (filterType) {
            case HasWebSite:
                return DatabaseHelper.execute(new HaveWebQuery(organizationsIds), Long.class);
            case HasEmail:
                return DatabaseHelper.execute(new HaveMailQuery(organizationsIds), Long.class);
            case WorksNow:
                return DatabaseHelper.execute(QueryFactory.workAtQuery(organizationsIds, Integer.toString(TimeToolKit.dayIndexInRussianFormat()), Integer.toString(TimeToolKit.getCurrentTimeInMinutes())), Long.class);
            case WorksAt:
                return getWorkingAtCertainTimeOrganizationsFrom(organizationsIds, filterType);
            default:
                Log.e("4geo", "An unknown element of OrganizationsFilterType is received and cannot be processed");
                return null;
        }
    }

    /**
     * The filter must carry an Apache Commons Pair of two Integers, hours on the left and minutes
     * on the right. These are combined into minutes since the start of the day and queried against
     * today's day index; for example, (9, 30) gives 30 plus hoursToMinutes(9). Any other shape
     * logs an error and returns an empty list, so filterIds passes an empty list on to the
     * remaining filters.
     */
    private static List<Long> getWorkingAtCertainTimeOrganizationsFrom(List<Long> organizationsIds, OrganizationsFilter filterType) {
        final Object additionalData = filterType.getAdditionalData();

        if (additionalData != null && additionalData instanceof org.apache.commons.lang3.tuple.Pair) {
            final org.apache.commons.lang3.tuple.Pair<?, ?> timeMeasurementsPair = (org.apache.commons.lang3.tuple.Pair<?, ?>) additionalData;
            Object hoursObj = timeMeasurementsPair.getLeft();
            Object minutesObject = timeMeasurementsPair.getRight();
            if (hoursObj != null && hoursObj instanceof Integer &&
                    minutesObject != null && minutesObject instanceof Integer) {
                int intHours = (Integer) hoursObj;
                int intMinutes = (Integer) minutesObject;
                int timeFromDayStartInMinutes = intMinutes + TimeToolKit.hoursToMinutes(intHours);
                return DatabaseHelper.execute(QueryFactory.workAtQuery(organizationsIds, Integer.toString(TimeToolKit.dayIndexInRussianFormat()), String.valueOf(timeFromDayStartInMinutes)), Long.class);
            }
        }
        Log.e("4geo", "Filter WorksAt was passed but the additionalData format was violated!");
        return Collections.emptyList();
    }

    /**
     * Queries (organization id, abstract organization id) pairs for the tag, keeps the first
     * organization for each abstract id, and returns only the organization ids in query order.
     */
    public static List<Long> getOrganizationsIdsFromTag(long tagId) {
        return getOrganizationsIdsFrom(removeDuplicateWithRepeatingAbstractOrganizations(DatabaseHelper.execute(new OrganizationIdWithAbstractOrganizationIdByTagQuery(String.valueOf(tagId)), Long.class, Long.class)));
    }

    private static List<Long> getOrganizationsIdsFrom(final List<Pair<Long, Long>> pairOfOrganizationIdAndAbstractOrganizationId) {
        final List<Long> organizationsIds = new ArrayList<>(pairOfOrganizationIdAndAbstractOrganizationId.size());
        for (final Pair<Long, Long> pair : pairOfOrganizationIdAndAbstractOrganizationId) {
            organizationsIds.add(pair.getFirst());
        }
        return organizationsIds;
    }

    /**
     * An organization counts as an advertiser only when its banner value is not blank and its
     * color is greater than zero. A null, zero or negative color gives false.
     */
    public static boolean isOrganizationAdvertiser(long organizationId) {
        Pair<String, Integer> bannerFileNameAndColor = DatabaseHelper.executeOne(new OrganizationBannerAndColorQuery(organizationId), String.class, Integer.class);
        String bannerHref = bannerFileNameAndColor.getFirst();
        Integer color = bannerFileNameAndColor.getSecond();
        return !StringUtils.isBlank(bannerHref) && color != null && color > 0;
    }
}
