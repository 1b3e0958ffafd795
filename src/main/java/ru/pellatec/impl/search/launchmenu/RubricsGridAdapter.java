/*
 * Feeds a grid with one horizontally centred text cell per rubric: its icon above a two-line text
 * of localized name and organization count. Item ids are the rubrics' tag ids. A rubric's count is
 * asked of OrganizationToolKit the first time a cell needs it and then kept on the rubric, so
 * later redraws and recycled cells cost no query.
 */
package ru.pellatec.impl.search.launchmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.pellatec.Mobile4geo;
import ru.pellatec.system.OrganizationToolKit;

/**
 * Cells of the popular rubrics grid: icon, name and number of organizations.
 */
public class RubricsGridAdapter extends BaseAdapter {

	/**
	 * A popular rubric: a tag of the town database with its icon and name.
	 */
	public static class Rubric {

		private final long id;
		private final int iconResource;
		private final int nameResource;
		/**
		 * Null until first counted; the boxed type tells "not counted yet" apart from a real count
		 * of 0.
		 */
		private Integer organizationsNumber;

		public Rubric(long id, int iconResource, int nameResource) {
			this.id = id;
			this.iconResource = iconResource;
			this.nameResource = nameResource;
		}

		public long getId() {
			return id;
		}

		public String getLocalizedName() {
			return Mobile4geo.getStringResource(nameResource);
		}

		/**
		 * Organizations of the tag in the chosen town, counted once.
		 */
		public int getOrganizationsNumber() {
			if (organizationsNumber == null)
				organizationsNumber = OrganizationToolKit.getOrganizationsIdsFromTag(id).size();
			return organizationsNumber;
		}
	}

	private final Context context;
	private final Rubric[] rubrics;

	public RubricsGridAdapter(Context context, Rubric[] rubrics) {
		this.context = context;
		this.rubrics = rubrics;
	}

	@Override
	public int getCount() {
		return rubrics.length;
	}

	@Override
	public Object getItem(int position) {
		return rubrics[position];
	}

	@Override
	public long getItemId(int position) {
		return rubrics[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; gravity, icon and text are all set
		// again below, so a reused cell shows only this rubric.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		Rubric rubric = rubrics[position];
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setCompoundDrawablesWithIntrinsicBounds(0, rubric.iconResource, 0, 0);
		cell.setText(rubric.getLocalizedName() + "\n" + rubric.getOrganizationsNumber());
		return cell;
	}
}
