package ru.pellatec.impl.search.ui.fragments;

import android.app.Activity;

import java.util.List;

import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.OrganizationToolKit;

/**
 * What a tap on a found item does. The item is stored in the search history first.
 */
public final class OnFoundItemClicksManager {

	private OnFoundItemClicksManager() {}

	/**
	 * type is the category of the item; a history item brings its own kind instead.
	 */
	public static void onFoundItemClick(FoundItem item, FoundCategory.Type type, Activity activity) {
		if (item.getType() != null) type = item.getType();
		SearchHistory.add(item, type);
		switch (type) {
			case ORGANIZATION:
				MapActivity.openOrganization(item.getId(), activity);
				break;
			case TAG:
				List<Long> ids = OrganizationToolKit.getOrganizationsIdsFromTag(item.getId());
				if (ids.size() == 1) MapActivity.openOrganization(ids.get(0), activity);
				else if (activity.getClass() == MapActivity.class) MapActivity.openOrganizations(ids, activity);
				else SearchActivity.listOrganizations(item.getName(), ids, activity);
				break;
			case STREET:
			case ADDRESS:
				MapActivity.selectGeoobject(activity, String.valueOf(item.getId()), item.getName());
				break;
			default:
				throw new IllegalArgumentException("no action for found item type " + type);
		}
	}
}
