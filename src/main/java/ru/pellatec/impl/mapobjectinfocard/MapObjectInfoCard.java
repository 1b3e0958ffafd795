package ru.pellatec.impl.mapobjectinfocard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

import ru.pellatec.R;
import ru.pellatec.impl.OrganizationViewData;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Geoobject;
import ru.pellatec.impl.mapobjectinfocard.displayers.CommonTailSelectionDisplayer;
import ru.pellatec.impl.mapobjectinfocard.displayers.InfoCardSelector;
import ru.pellatec.impl.mapobjectinfocard.displayers.SelectionHeaderDisplayer;
import ru.pellatec.impl.mapobjectinfocard.displayers.SelectionTailDisplayer;
import ru.pellatec.impl.photo.UploadPhotoAsyncTask;
import ru.pellatec.impl.queries.Query;
import ru.pellatec.impl.search.i18n.FtsElement;
import ru.pellatec.impl.search.i18n.FtsStrategy;
import ru.pellatec.impl.search.launchmenu.LaunchMenuAdapter;
import ru.pellatec.impl.search.launchmenu.TabsHeader;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteTipsAdapter;
import ru.pellatec.public_transport_routes.PublicTransportRouteAdapterElement;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.route.Route;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.HumanizeToolkit;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.selection.SelectionState;

/**
 * The card at the bottom of the map. It shows the launch menu, or a header with a tail for the
 * current selection; the tail is the organization details, a list, or found routes.
 */
public class MapObjectInfoCard extends Fragment {

	private static final int PICK_PHOTO = 1;

	private LinearLayout headerRow;
	private LinearLayout headerText;
	private LinearLayout thumbnail;
	private LinearLayout photoStrip;
	private View toHereButton;
	private View addPhotoButton;
	private LinearLayout launchMenu;
	private ViewPager launchMenuPager;
	private View organizationDetails;
	private LinearLayout tail;

	private SelectionState selection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		headerRow = new LinearLayout(getActivity());
		headerText = new LinearLayout(getActivity());
		headerText.setOrientation(LinearLayout.VERTICAL);
		headerRow.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		thumbnail = new LinearLayout(getActivity());
		headerRow.addView(thumbnail);
		TextView toHere = new TextView(getActivity());
		toHere.setId(R.id.layout_to_here);
		toHere.setText("\u2192");
		toHere.setTextSize(24);
		toHereButton = toHere;
		headerRow.addView(toHereButton);
		TextView addPhoto = new TextView(getActivity());
		addPhoto.setText("+");
		addPhoto.setTextSize(24);
		addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
			}
		});
		addPhotoButton = addPhoto;
		headerRow.addView(addPhotoButton);
		root.addView(headerRow);
		HorizontalScrollView strip = new HorizontalScrollView(getActivity());
		photoStrip = new LinearLayout(getActivity());
		strip.addView(photoStrip);
		root.addView(strip);

		launchMenu = new LinearLayout(getActivity());
		launchMenu.setOrientation(LinearLayout.VERTICAL);
		root.addView(launchMenu, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		organizationDetails = new FrameLayout(getActivity());
		organizationDetails.setId(R.id.organization_detailed_info);
		root.addView(organizationDetails);

		tail = new LinearLayout(getActivity());
		tail.setOrientation(LinearLayout.VERTICAL);
		root.addView(tail);
		showPart(InfoCardSelector.Selection);
		return root;
	}

	/**
	 * The organization details are a child fragment, there once the card's view is made.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getChildFragmentManager().findFragmentById(R.id.organization_detailed_info) == null)
			getChildFragmentManager().beginTransaction()
					.add(R.id.organization_detailed_info, new OrganizationViewData()).commitNow();
	}

	/**
	 * Shows one part of the card below the header and hides the others.
	 */
	public void showPart(InfoCardSelector part) {
		headerRow.setVisibility(part == InfoCardSelector.LaunchMenu ? View.GONE : View.VISIBLE);
		launchMenu.setVisibility(part == InfoCardSelector.LaunchMenu ? View.VISIBLE : View.GONE);
		organizationDetails.setVisibility(part == InfoCardSelector.Organization ? View.VISIBLE : View.GONE);
		tail.setVisibility(part == InfoCardSelector.Selection ? View.VISIBLE : View.GONE);
		photoStrip.setVisibility(tail.getVisibility());
	}

	/**
	 * The pager is made on first use, so its pages are loaded only when the menu is shown; shown
	 * again, its current page is told so (the history tab lists the current history).
	 */
	public void displayLaunchMenu() {
		if (launchMenuPager == null) {
			TabsHeader tabs = new TabsHeader(getActivity());
			launchMenuPager = new ViewPager(getActivity());
			launchMenuPager.setId(View.generateViewId());
			tabs.setClickable(true);
			launchMenu.addView(tabs);
			launchMenu.addView(launchMenuPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			launchMenuPager.setAdapter(new LaunchMenuAdapter(getActivity()));
			tabs.setupWithViewPager(launchMenuPager);
		} else {
			((LaunchMenuAdapter) launchMenuPager.getAdapter()).getItem(launchMenuPager.getCurrentItem()).setUserVisibleHint(true);
		}
		showPart(InfoCardSelector.LaunchMenu);
	}

	/**
	 * Stores the selection without showing it.
	 */
	public void setSelection(SelectionState selection) {
		this.selection = selection;
	}

	public SelectionState getSelection() {
		return selection;
	}

	/**
	 * Stores the selection and shows it: found routes for a route, else the selected object: a
	 * building's address and the organizations in it.
	 */
	public void displaySelection(SelectionState selection) {
		this.selection = selection;
		MapSelection mapSelection = selection.getMapSelection();
		final Route route = mapSelection != null && mapSelection.getExtra() instanceof Route
				? (Route) mapSelection.getExtra() : null;
		final Geoobject building = route == null && selection.getSelectedGeoobject() != null
				&& "Building".equals(selection.getSelectedGeoobject().getDtype()) ? selection.getSelectedGeoobject() : null;
		showPart(InfoCardSelector.Selection);
		selection.setPhotosListener(new Runnable() {
			@Override
			public void run() {
				if (MapObjectInfoCard.this.selection == selection) displayPhotosOn(thumbnail);
			}
		});
		display(new SelectionHeaderDisplayer(getActivity()) {
			@Override
			public void displayWholeTextOn(ViewGroup viewGroup) {
				if (building != null) viewGroup.addView(constructTextView(addressOf(building.getId())));
				else if (route != null) viewGroup.addView(constructTextView(routeHeader(route)));
			}

			@Override
			public void displayThumbnailOn(ViewGroup viewGroup) {
				displayPhotosOn(viewGroup);
			}

			@Override
			public void displayBriefTextOn(ViewGroup viewGroup) {}
		}, building != null ? new CommonTailSelectionDisplayer(DatabaseHelper.execute(new Query(
				"SELECT id FROM organization WHERE building_id = ? ORDER BY id", building.getId()), Long.class), getActivity())
				: new SelectionTailDisplayer() {
			@Override
			public void display() {
				if (route instanceof RoutingAnswer) displayPublicRoutes();
				else if (route instanceof MotorcarRoute) displayTips((MotorcarRoute) route);
			}
		}, false, false);
	}

	/**
	 * The route overview and navigator buttons, then the car route's tips.
	 */
	private void displayTips(MotorcarRoute route) {
		LinearLayout buttons = new LinearLayout(getActivity());
		buttons.addView(modeButton(R.string.route_overview, MapActivity.INTENT_ROUTE_OVERVIEW));
		buttons.addView(modeButton(R.string.navigator, MapActivity.INTENT_NAVIGATOR));
		tail.addView(buttons);
		RouteTipsAdapter tips = new RouteTipsAdapter(getActivity(), route.getTips());
		for (int i = 0; i < tips.getCount(); i++) tail.addView(tips.getView(i, null, tail));
	}

	/**
	 * A route's header: a car route's length, or the count of public answers and the time of this one.
	 */
	private String routeHeader(Route route) {
		if (route instanceof MotorcarRoute) {
			MotorcarRoute car = (MotorcarRoute) route;
			return getString(R.string.route_length, car.getDistanceToNodeInKilometers(car.getNodes().size() - 1));
		}
		return getString(R.string.public_routes_found, MapView.getRouteManager().getFoundRoutes().size(),
				HumanizeToolkit.time(((RoutingAnswer) route).getTimeInSec()));
	}

	private Button modeButton(int text, final String action) {
		Button button = new Button(getActivity());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MapActivity.class).setAction(action)
						.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		return button;
	}

	/**
	 * The street and number of a building, from the address search table of the user's language.
	 */
	private static String addressOf(long buildingId) {
		FtsStrategy table = Configuration.getFtsManager().getFtsLocaleData(Locale.getDefault())
				.getElement(FtsElement.Type.ADDRESS).getStrategies().get(0);
		return DatabaseHelper.executeOne(new Query("SELECT " + table.getFieldName() + " FROM " + table.getTableName()
				+ " WHERE docid = ?", buildingId), String.class);
	}

	/**
	 * The selection's first photo on the thumbnail, the others on the strip below the header.
	 */
	private void displayPhotosOn(ViewGroup thumbnailView) {
		thumbnailView.removeAllViews();
		photoStrip.removeAllViews();
		int size = getResources().getDisplayMetrics().widthPixels / 5;
		List<Bitmap> photos = selection.getPhotos();
		for (int i = 0; i < photos.size(); i++) {
			ImageView photo = new ImageView(getActivity());
			photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photo.setImageBitmap(photos.get(i));
			(i == 0 ? thumbnailView : photoStrip).addView(photo, new LinearLayout.LayoutParams(size, size));
		}
	}

	/**
	 * One row per found public transport route; a tap makes it the active route.
	 */
	private void displayPublicRoutes() {
		final List<Route> routes = MapView.getRouteManager().getFoundRoutes();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (int i = 0; i < routes.size(); i++) {
			if (!(routes.get(i) instanceof RoutingAnswer)) continue;
			PublicTransportRouteAdapterElement element = new PublicTransportRouteAdapterElement((RoutingAnswer) routes.get(i));
			View row = element.inflate(inflater);
			element.setup(row);
			final int index = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MapView.getRouteManager().setActiveRouteIndex(index);
					((MapActivity) getActivity()).selectRoute(routes.get(index));
				}
			});
			tail.addView(row);
		}
	}

	/**
	 * Fills the header and the tail; the part shown stays as it is. The two flags are false at
	 * every caller and change nothing.
	 */
	public void display(SelectionHeaderDisplayer header, SelectionTailDisplayer tailDisplayer,
			boolean firstFlag, boolean secondFlag) {
		headerText.removeAllViews();
		thumbnail.removeAllViews();
		photoStrip.removeAllViews();
		toHereButton.setOnClickListener(null);
		header.displayWholeTextOn(headerText);
		header.displayThumbnailOn(thumbnail);
		toHereButton.setVisibility(toHereButton.hasOnClickListeners() ? View.VISIBLE : View.GONE);
		addPhotoButton.setVisibility(selection != null && selection.getSelectedGeoobject() != null
				? View.VISIBLE : View.GONE);
		tail.removeAllViews();
		tailDisplayer.display();
	}

	/**
	 * The picked image is uploaded as a photo of the selected object.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null) return;
		try {
			new UploadPhotoAsyncTask(getActivity(), selection,
					getActivity().getContentResolver().openInputStream(data.getData())).execute();
		} catch (FileNotFoundException e) {
			Toast.makeText(getActivity(), R.string.photo_upload_failure, Toast.LENGTH_LONG).show();
		}
	}

	public ViewGroup getTail() {
		return tail;
	}

	/**
	 * The visible height of the card at its smallest expansion: its header, or a third of the
	 * screen for the launch menu, its tabs and the first rows of its page.
	 */
	public int getHeaderHeight() {
		if (launchMenu.getVisibility() == View.VISIBLE) return ((View) getView().getParent()).getHeight() / 3;
		headerRow.measure(View.MeasureSpec.makeMeasureSpec(getView().getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.UNSPECIFIED);
		return headerRow.getMeasuredHeight();
	}
}
