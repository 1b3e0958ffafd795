/*
 * Builds the route search form in code: for each end, a name line with "my location" and "on the
 * map" buttons, then a search button, the transport choice and the find button. It keeps no state
 * of its own; every control reads or writes the route manager's RouteConditions. showEnds runs on
 * each resume, so ends set in another activity show on return, and find is enabled only when both
 * ends are specified.
 */
package ru.pellatec.motorcarroute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.impl.search.ui.SearchActivityTemplate;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.view.MapView;

/**
 * The route search form: start, finish and transport type, then MapActivity with
 * Actions.RUN_FIND_ROUTE_ASYNC_TASK. The ends are those of the route manager's conditions: my
 * location, a point picked on the map, or a place found by the search (its card's "to here").
 */
public class RouteSearchActivity extends CommonActivity {

	/**
	 * Filled by EndPoint.Type ordinal in onCreate; showEnds writes the start text into index 0 and
	 * the finish text into index 1.
	 */
	private final TextView[] endNames = new TextView[2];
	private Button find;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		for (EndPoint.Type type : EndPoint.Type.values()) {
			TextView name = new TextView(this);
			endNames[type.ordinal()] = name;
			form.addView(name);
			LinearLayout buttons = new LinearLayout(this);
			buttons.addView(button(R.string.menu_my_location, myLocation(type)));
			// This action is the same for both rows, so which end a picked point becomes is not
			// decided here.
			buttons.addView(button(R.string.on_the_map, showMap(MapActivity.INTENT_PICK_LOCATION)));
			form.addView(buttons);
		}
		form.addView(button(R.string.search, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchActivity.constructFrom(new SearchActivityTemplate("", false), RouteSearchActivity.this);
			}
		}));

		final RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
		RadioGroup transport = new RadioGroup(this);
		for (RouteConditions.TransportType type : RouteConditions.TransportType.values()) {
			RadioButton radio = new RadioButton(this);
			// Ids are ordinal + 1, and onCheckedChanged subtracts 1 to get the type back; the
			// offset keeps ids positive and away from View.NO_ID (-1).
			radio.setId(type.ordinal() + 1);
			radio.setText(type == RouteConditions.TransportType.MOTORCAR ? R.string.car : R.string.public_transport);
			transport.addView(radio);
		}
		// The check is made before the listener is set, so this initial selection writes nothing
		// back.
		transport.check(conditions.getTransportType().ordinal() + 1);
		transport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The choice goes straight into the shared conditions, with no confirm step.
				conditions.setTransportType(RouteConditions.TransportType.values()[checkedId - 1]);
			}
		});
		form.addView(transport);
		find = button(R.string.find_route, showMap(Actions.RUN_FIND_ROUTE_ASYNC_TASK));
		form.addView(find);
		setContentView(form);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ends may have changed while the map or the search was in front.
		showEnds();
	}

	private void showEnds() {
		RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
		endNames[0].setText(getString(R.string.route_start) + ": " + conditions.getStart().getDisplayName());
		endNames[1].setText(getString(R.string.route_finish) + ": " + conditions.getFinish().getDisplayName());
		find.setEnabled(conditions.getStart().isSpecified() && conditions.getFinish().isSpecified());
	}

	private Button button(int text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	private View.OnClickListener myLocation(final EndPoint.Type type) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the chosen end is replaced; the other end is kept as it is.
				EndPoint me = new EndPoint(EndPoint.SpecifyMethod.MY_LOCATION, null, null, 0, true, false, null);
				RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
				if (type == EndPoint.Type.START) conditions.setStartAndFinish(me, conditions.getFinish());
				else conditions.setStartAndFinish(conditions.getStart(), me);
				showEnds();
			}
		};
	}

	private View.OnClickListener showMap(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RouteSearchActivity.this, MapActivity.class).setAction(action);
				// REORDER_TO_FRONT brings an existing MapActivity forward instead of stacking a
				// new one, and SINGLE_TOP hands the intent to it when it is already on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				// Only the find action closes the form; after a map pick the form stays on the
				// back stack.
				if (action.equals(Actions.RUN_FIND_ROUTE_ASYNC_TASK)) finish();
			}
		};
	}
}
