package ru.pellatec.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellatec.OrganizationSummaryInfoLoader;

import ru.pellatec.R;
import ru.pellatec.impl.database.Contact;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Organization;
import ru.pellatec.impl.database.Pair;
import ru.pellatec.impl.queries.ContactsByOrganizationIdQuery;
import ru.pellatec.impl.queries.OrganizationByIdQuery;
import ru.pellatec.impl.queries.Query;
import ru.pellatec.impl.queries.i18n.I18nHelper;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.ui.fragments.OnFoundItemClicksManager;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ContactToolkit;

/**
 * The details of an organization in the info card: its contacts, one row each, its tags, its
 * other branches and its summary entries. A tap on a phone dials it, on a web page opens it, on an
 * e-mail writes to it, on a tag searches it, on an entry opens its page (the rows' layouts send
 * taps to the activity, which calls back here); a long press lists all contacts of that kind, a
 * tap on the branches row lists the branches.
 */
public class OrganizationViewData extends Fragment implements ViewData {

	private Organization organization;
	private List<Contact> contacts = new ArrayList<>();
	private List<Pair<Long, String>> tags = new ArrayList<>();
	private List<Long> branches = new ArrayList<>();
	private List<OrganizationInfoElement> summary = new ArrayList<>();
	private LinearLayout rowsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rowsLayout = new LinearLayout(getActivity());
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		return rowsLayout;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Override
	public void loadInBackground() {
		contacts = ContactToolkit.sort(DatabaseHelper.execute(new ContactsByOrganizationIdQuery(organization.getId())));
		tags = DatabaseHelper.execute(new Query("SELECT t.tag_id, i.name FROM organization_tag t"
				+ " JOIN tag_i18n i ON i.tag_id = t.tag_id AND i.locale = ? WHERE t.organization_id = ?"
				+ " ORDER BY i.name", I18nHelper.getLocale(), organization.getId()), Long.class, String.class);
		branches = Configuration.getBrotherChainsState().getBrothersOf(organization.getId());
		try {
			summary = new OrganizationSummaryInfoLoader().loadInfo(Configuration.getOrganizationSummaryUrl(organization.getId()));
		} catch (Exception e) {
			summary = Collections.emptyList();
		}
	}

	/**
	 * Each contact row is its ContactToolkit layout, whose root is a TextView; a comment follows
	 * the value on a line of its own.
	 */
	@Override
	public void display() {
		rowsLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (Contact contact : contacts) {
			TextView row = (TextView) inflater.inflate(ContactToolkit.viewId(contact), rowsLayout, false);
			row.setText(ContactToolkit.contactValue(contact));
			if (!ContactToolkit.contactComment(contact).isEmpty()) row.append("\n" + ContactToolkit.contactComment(contact));
			row.setTag(contact);
			if (ContactToolkit.isPhone(contact)) setAction(row, R.id.call);
			else if (ContactToolkit.isWebPage(contact)) setAction(row, R.id.web);
			else if (ContactToolkit.isEmail(contact)) setAction(row, R.id.mail);
			rowsLayout.addView(row);
		}
		for (Pair<Long, String> tag : tags) {
			TextView row = (TextView) inflater.inflate(R.layout.tag, rowsLayout, false);
			row.setText(tag.getSecond());
			row.setTag(new FoundItem(tag.getFirst(), tag.getSecond()));
			rowsLayout.addView(row);
		}
		if (!branches.isEmpty()) {
			TextView row = (TextView) inflater.inflate(R.layout.tag, rowsLayout, false);
			row.setText(getString(R.string.organization_branches, branches.size()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			setAction(row, R.id.organization_branches);
			rowsLayout.addView(row);
		}
		for (OrganizationInfoElement element : summary) {
			TextView row = (TextView) inflater.inflate(R.layout.info_element, rowsLayout, false);
			row.setText(element.getTitle() + "\n" + element.getComment());
			row.setCompoundDrawablesWithIntrinsicBounds(element.getImgResource(), 0, 0, 0);
			row.setTag(element);
			rowsLayout.addView(row);
		}
	}

	/**
	 * The row's layout names its click handler in the activity; the id picks its context menu.
	 */
	private void setAction(TextView row, int id) {
		row.setId(id);
		registerForContextMenu(row);
	}

	public void createPhoneContextMenu(Activity activity, ContextMenu menu) {
		for (Contact contact : contacts)
			if (ContactToolkit.isPhone(contact)) addItem(menu, contact, dial(contact));
	}

	public void createMailContextMenu(Activity activity, ContextMenu menu) {
		for (Contact contact : contacts)
			if (ContactToolkit.isEmail(contact)) addItem(menu, contact, mail(contact));
	}

	public void createWebPageContextMenu(Activity activity, ContextMenu menu) {
		for (Contact contact : contacts)
			if (ContactToolkit.isWebPage(contact)) addItem(menu, contact, browse(contact.getValue()));
	}

	/**
	 * One item a branch, named by its address; choosing it opens that branch.
	 */
	public void createBranchesContextMenu(final Activity activity, ContextMenu menu) {
		for (final Long id : branches) {
			Organization branch = DatabaseHelper.executeOne(new OrganizationByIdQuery(String.valueOf(id)));
			menu.add(branch.getAddress()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					MapActivity.openOrganization(id, activity);
					return true;
				}
			});
		}
	}

	private static void addItem(ContextMenu menu, Contact contact, Intent intent) {
		MenuItem item = menu.add(ContactToolkit.contactValue(contact));
		item.setIntent(intent);
	}

	public void phoneClick(Activity activity, View v) {
		activity.startActivity(dial((Contact) v.getTag()));
	}

	public void webPageClick(Activity activity, View v) {
		activity.startActivity(browse(((Contact) v.getTag()).getValue()));
	}

	public void emailClick(Activity activity, View v) {
		activity.startActivity(mail((Contact) v.getTag()));
	}

	/**
	 * The view's tag is the FoundItem of a tag; its organizations are searched.
	 */
	public void tagClick(Activity activity, View v) {
		OnFoundItemClicksManager.onFoundItemClick((FoundItem) v.getTag(), FoundCategory.Type.TAG, activity);
	}

	/**
	 * The view's tag is an OrganizationInfoElement; its link is opened.
	 */
	public void infoElementClick(Activity activity, View v) {
		activity.startActivity(browse(((OrganizationInfoElement) v.getTag()).getHref()));
	}

	private static Intent dial(Contact contact) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ContactToolkit.rawContactValue(contact)));
	}

	private static Intent mail(Contact contact) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getValue()));
	}

	private static Intent browse(String address) {
		if (!address.contains("://")) address = "http://" + address;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(address));
	}
}
