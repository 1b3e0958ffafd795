/*
 * Searches the town database on every change of the search box, or lists given organizations, and
 * shows the hits by category with one radio button per category that has any. search or list puts
 * a SearchResult in the result field; show then rebuilds the buttons, applies the chosen filters
 * to the organizations, keeps one per brand for the list and hands the chosen category to the
 * result fragment. The filtered organization ids stay in organizationsIds for showOnMap, which
 * sets them as map pins, moves the map and brings MapActivity forward.
 */
package ru.pellatec.impl.search.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import ru.pellatec.R;
import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.FullTextSearchQuery;
import ru.pellatec.impl.queries.OnePerBrandQuery;
import ru.pellatec.impl.queries.OrganizationByIdQuery;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.SearchResult;
import ru.pellatec.impl.search.i18n.FtsElement;
import ru.pellatec.impl.search.i18n.FtsLocaleData;
import ru.pellatec.impl.search.i18n.FtsStrategy;
import ru.pellatec.impl.search.ui.fragments.SearchResultDisplayParameters;
import ru.pellatec.impl.search.ui.fragments.SearchResultFragment;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.ViewPortPositionsHistory;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.LocationToolKit;
import ru.pellatec.system.OrganizationToolKit;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.selection.GeoobjectSelector;

/**
 * The full-text search screen. The text runs through the FTS strategies of the screen's locale; the
 * found items are listed by category, the organizations through the chosen filters and one a
 * brand. It also lists given organizations, those of a rubric.
 */
public class SearchActivity extends CommonActivity {

	/**
	 * The template's text fills the search box, the speech flag starts speech input on first
	 * creation, and a list of organizations makes the screen list those ids instead of searching.
	 */
	public static final String EXTRA_TEMPLATE = "ru.pellatec.impl.search.ui.SearchActivity.TEMPLATE";
	public static final String EXTRA_SPEECH_RECOGNITION =
			"ru.pellatec.impl.search.ui.SearchActivity.SPEECH_RECOGNITION";
	public static final String EXTRA_ORGANIZATIONS = "ru.pellatec.impl.search.ui.SearchActivity.ORGANIZATIONS";

	/**
	 * Matched in onActivityResult to tell the speech answer apart.
	 */
	private static final int SPEECH_REQUEST = 1;

	/**
	 * The check boxes of the filters, in OrganizationsFilter's order.
	 */
	private static final int[] FILTER_BOXES =
			{ R.id.filter_web_site, R.id.filter_email, R.id.filter_works_now, R.id.filter_works_at };

	/**
	 * The filters switched on; show passes them to OrganizationToolKit.filterFound for the
	 * organization category.
	 */
	private final EnumSet<OrganizationsFilter> filters = EnumSet.noneOf(OrganizationsFilter.class);
	private EditText searchBox;
	private SearchResultFragment resultFragment;
	private SearchResult result;
	/**
	 * The type of the category last picked; show lists it while it has hits and otherwise falls
	 * back.
	 */
	private FoundCategory.Type shownType;
	/**
	 * The found organizations that pass the filters, every branch: what "on the map" shows.
	 */
	private List<Long> organizationsIds;

	/**
	 * onCreate reads the template back with getSerializableExtra and casts it, so the template
	 * travels as a serializable extra.
	 */
	public static void constructFrom(SearchActivityTemplate template, Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_TEMPLATE, template);
		activity.startActivity(intent);
	}

	/**
	 * Opens the search screen, which starts speech input at once.
	 */
	public static void constructForSpeechRecognition(Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_SPEECH_RECOGNITION, true);
		activity.startActivity(intent);
	}

	/**
	 * Opens the search screen on a list of organizations (those of a rubric) with the title in the
	 * search box.
	 */
	public static void listOrganizations(String title, List<Long> ids, Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_TEMPLATE, new SearchActivityTemplate(title, true));
		// Copied into an ArrayList, which is serializable, because onCreate reads the list back
		// with getSerializableExtra.
		intent.putExtra(EXTRA_ORGANIZATIONS, new ArrayList<Long>(ids));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);
		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it. commitNow makes it findable on the next line.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.search_results, new SearchResultFragment())
					.commitNow();
		resultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentById(R.id.search_results);
		searchBox = (EditText) findViewById(R.id.search_box_edittext);

		SearchActivityTemplate template = (SearchActivityTemplate) getIntent().getSerializableExtra(EXTRA_TEMPLATE);
		if (template != null) searchBox.setText(template.getSearchText());
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) getIntent().getSerializableExtra(EXTRA_ORGANIZATIONS);
		// A given list is shown as it is; otherwise the template text, or an empty box, is
		// searched at once.
		if (ids != null) list(ids);
		else search();

		// Added after the first text is set above, so that setText does not start a second search.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				search();
			}
		});
		findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cleared text goes through the watcher, which searches again and empties the
				// result.
				searchBox.setText("");
			}
		});
		findViewById(R.id.speech_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeechRecognition();
			}
		});
		findViewById(R.id.on_the_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
		// Box i stands for OrganizationsFilter.values()[i], so FILTER_BOXES must keep the enum's
		// order.
		for (int i = 0; i < FILTER_BOXES.length; i++) {
			final OrganizationsFilter filter = OrganizationsFilter.values()[i];
			findViewById(FILTER_BOXES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox box = (CheckBox) v;
					// Checking WorksAt first asks for a time and sets the filter only when one is
					// picked; any other change sets or clears its filter at once.
					if (box.isChecked() && filter == OrganizationsFilter.WorksAt) pickTime(box);
					else setFilter(filter, box.isChecked());
				}
			});
		}
		// Only on first creation, so recreating the screen, as on rotation, does not start speech
		// input again.
		if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SPEECH_RECOGNITION, false))
			startSpeechRecognition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The first recognized text replaces the box text, and the watcher then searches it.
		if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK) {
			List<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (texts != null && !texts.isEmpty()) searchBox.setText(texts.get(0));
		}
	}

	private void startSpeechRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			startActivityForResult(intent, SPEECH_REQUEST);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.speech_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each word of the text as a prefix, all of them needed; null when the text has no word.
	 */
	private static String matchExpression(String text) {
		// The text is split on every run of characters that are neither letters nor digits, and
		// each word becomes a quoted prefix term. For example, "red  cafe-bar" gives "red*"
		// "cafe*" "bar*"; a leading separator gives an empty first piece, which the isEmpty check
		// skips.
		StringBuilder match = new StringBuilder();
		for (String word : text.split("[^\\p{L}\\p{N}]+"))
			if (!word.isEmpty()) match.append(match.length() == 0 ? "\"" : " \"").append(word).append("*\"");
		// Null tells search to run no query, so every category stays empty.
		return match.length() == 0 ? null : match.toString();
	}

	private void search() {
		String match = matchExpression(searchBox.getText().toString());
		// The FTS set-up follows the screen's current locale and supplies the tables searched for
		// each kind.
		FtsLocaleData fts = Configuration.getFtsManager().getFtsLocaleData(getResources().getConfiguration().locale);
		List<FoundCategory> categories = new ArrayList<>();
		// One category per FtsElement type, in enum order, turned into a FoundCategory.Type by
		// name; valueOf throws if a name has no match in that enum.
		for (FtsElement.Type type : FtsElement.Type.values()) {
			// Keyed by id in insertion order, so an item matched by two tables is listed once,
			// where it was first found.
			Map<Long, FoundItem> found = new LinkedHashMap<>();
			if (match != null)
				for (FtsStrategy strategy : fts.getElement(type).getStrategies())
					for (FoundItem item : DatabaseHelper.execute(new FullTextSearchQuery(strategy, match)))
						if (!found.containsKey(item.getId())) found.put(item.getId(), item);
			categories.add(new FoundCategory(FoundCategory.Type.valueOf(type.name()), new ArrayList<>(found.values())));
		}
		// The list holds one category for every FtsElement type even when nothing matched, so it
		// is never empty, as SearchResult requires.
		result = new SearchResult(categories);
		show();
	}

	/**
	 * Each id is read for its name, in the given order, into a single organization category.
	 */
	private void list(List<Long> ids) {
		List<FoundItem> items = new ArrayList<>();
		for (Long id : ids)
			items.add(new FoundItem(id, DatabaseHelper.executeOne(new OrganizationByIdQuery(String.valueOf(id))).getName()));
		result = new SearchResult(Collections.singletonList(new FoundCategory(FoundCategory.Type.ORGANIZATION, items)));
		show();
	}

	/**
	 * A button a category with hits, the chosen one (else the first) listed.
	 */
	private void show() {
		RadioGroup group = (RadioGroup) findViewById(R.id.search_categories);
		group.removeAllViews();
		String[] labels = getResources().getStringArray(R.array.search_categories);
		// Shown when no category has hits: an empty organization category.
		FoundCategory shown = new FoundCategory(FoundCategory.Type.ORGANIZATION, Collections.<FoundItem>emptyList());
		RadioButton shownButton = null;
		// Reset first, so a result without organizations hides the map button and leaves showOnMap
		// nothing.
		organizationsIds = Collections.emptyList();
		for (FoundCategory category : result.getCategories()) {
			final FoundCategory.Type type = category.getType();
			List<FoundItem> items = category.getFoundItems();
			// Filter boxes are judged against all found organizations, before filtering.
			// organizationsIds keeps every branch that passes the filters, for the map, while the
			// list keeps one per brand. For example, three branches of one brand and one
			// organization without a brand, all passing, give four ids for the map and a count of
			// 2 on the button.
			if (type == FoundCategory.Type.ORGANIZATION) {
				updateFilterBoxes(category.getFoundItemsIds());
				items = OrganizationToolKit.filterFound(category, filters);
				organizationsIds = new FoundCategory(type, items).getFoundItemsIds();
				items = onePerBrand(items, organizationsIds);
			}
			// A category left without hits gets no button.
			if (items.isEmpty()) continue;
			RadioButton button = new RadioButton(this);
			// Labels are picked by the type's ordinal, so R.array.search_categories must follow
			// FoundCategory.Type's order, such as a label followed by " (3)".
			button.setText(labels[type.ordinal()] + " (" + items.size() + ")");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only records the type; show then rebuilds every button and checks the
					// new one for this type.
					shownType = type;
					show();
				}
			});
			group.addView(button);
			// The first button is taken at once and replaced if shownType's button comes later, so
			// the last choice wins while it has hits, else the first category with hits does.
			if (shownButton == null || type == shownType) {
				shown = new FoundCategory(type, items);
				shownButton = button;
			}
		}
		if (shownButton != null) {
			shownButton.setChecked(true);
			// shownType follows what is shown, so when the chosen type has lost its hits the
			// fallback becomes the new choice.
			shownType = shown.getType();
		}
		// Shown only when the box has text and no category has hits, so an empty box shows an
		// empty list without the message.
		findViewById(R.id.nothing_found)
				.setVisibility(shownButton == null && searchBox.length() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.on_the_map).setVisibility(organizationsIds.isEmpty() ? View.GONE : View.VISIBLE);

		// The fragment gets a one-category result of only the shown category, and the display call
		// is handed over as a pending task rather than made here.
		final SearchResult shownResult = new SearchResult(Collections.singletonList(shown));
		final SearchResultDisplayParameters parameters = new SearchResultDisplayParameters(
				LocationToolKit.getUserLocation(), shown.getType() != FoundCategory.Type.ORGANIZATION);
		resultFragment.setPendingDisplayTask(new Runnable() {
			@Override
			public void run() {
				resultFragment.display(shownResult, parameters, null);
			}
		});
	}

	/**
	 * Keeps, in the list's own order, the organizations whose id OnePerBrandQuery returns: the
	 * lowest id of each brand, and every organization without a brand.
	 */
	private static List<FoundItem> onePerBrand(List<FoundItem> organizations, List<Long> ids) {
		List<Long> kept = DatabaseHelper.execute(new OnePerBrandQuery(ids), Long.class);
		List<FoundItem> answer = new ArrayList<>();
		for (FoundItem organization : organizations)
			if (kept.contains(organization.getId())) answer.add(organization);
		return answer;
	}

	/**
	 * A filter can be chosen while it keeps any of the organizations found.
	 */
	private void updateFilterBoxes(List<Long> ids) {
		// A checked box stays enabled, so it can be unchecked even when no found organization fits
		// its filter any longer.
		for (int i = 0; i < FILTER_BOXES.length; i++) {
			CheckBox box = (CheckBox) findViewById(FILTER_BOXES[i]);
			box.setEnabled(box.isChecked()
					|| OrganizationToolKit.isFilterTypeApplicableForAnyOfOrganizations(OrganizationsFilter.values()[i], ids));
		}
	}

	private void setFilter(OrganizationsFilter filter, boolean on) {
		if (on) filters.add(filter);
		else filters.remove(filter);
		// Turning WorksAt off puts back the box's plain label in place of the time that pickTime
		// wrote there.
		if (filter == OrganizationsFilter.WorksAt && !on)
			((CheckBox) findViewById(R.id.filter_works_at)).setText(R.string.filter_works_at);
		// Rebuilding the lists applies the changed filters.
		show();
	}

	private void pickTime(final CheckBox box) {
		// The dialog opens at the current time in 24-hour form.
		Calendar now = Calendar.getInstance();
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// The time is stored on the WorksAt constant itself as a Pair of hour and minute,
				// the additional data OrganizationsFilter describes.
				OrganizationsFilter.WorksAt.setAdditionalData(Pair.of(hour, minute));
				box.setText(getString(R.string.filter_works_at_time, hour, minute));
				setFilter(OrganizationsFilter.WorksAt, true);
			}
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The dialog is dismissed after a time is set as well as on cancel, so the box
				// ends checked only when WorksAt is now in the filters, and a cancelled pick
				// unchecks it.
				box.setChecked(filters.contains(OrganizationsFilter.WorksAt));
			}
		});
		dialog.show();
	}

	private void showOnMap() {
		List<Pin> pins = new ArrayList<>();
		// Only organizations with a pin in Configuration's pin hash reach the map; the others are
		// left out.
		for (Long id : organizationsIds) {
			Pin pin = Configuration.getPinHash().get(id);
			if (pin != null) pins.add(pin);
		}
		MapView.getOrganizationsPinManager().setPins(pins);
		// the map comes back to its last position: the building of one hit, else the area of all
		if (pins.size() == 1) MapView.getGeoobjectSelector().moveToGeoobject(DatabaseHelper.executeOne(new OrganizationByIdQuery(
				String.valueOf(pins.get(0).getOrganizationId()))).getBuildingId(), this);
		else if (!pins.isEmpty()) {
			// The area starts as the first pin's point and grows by union to the bounding box of
			// all pins: pins at (10, 40) and (30, 20) give left 10, top 20, right 30, bottom 40.
			Rect area = new Rect(pins.get(0).getX(), pins.get(0).getY(), pins.get(0).getX(), pins.get(0).getY());
			for (Pin pin : pins) area.union(pin.getX(), pin.getY());
			GeoobjectSelector.moveViewTo(area);
		}
		// Comes after the map was moved above, so the position it stores is the one that move set.
		ViewPortPositionsHistory.memorizeViewPortPosition();
		Intent intent = new Intent(this, MapActivity.class);
		intent.setAction(MapActivity.INTENT_SEARCH_RESULTS_ON_MAP);
		intent.putExtra(MapActivity.BUNDLE_SEARCH_BOX_TEXT, searchBox.getText().toString());
		// SINGLE_TOP with REORDER_TO_FRONT brings a running MapActivity forward instead of
		// stacking a new one; the action and the box text mark the intent as search results.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
