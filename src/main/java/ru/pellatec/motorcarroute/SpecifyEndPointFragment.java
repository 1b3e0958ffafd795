package ru.pellatec.motorcarroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.view.MapView;

/**
 * Asks whether a point picked on the map is the start or the finish of a route.
 */
public class SpecifyEndPointFragment extends DialogFragment {

	private EndPoint endPoint;

	public void setEndPoint(EndPoint endPoint) {
		this.endPoint = endPoint;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] choices = { getString(R.string.route_from_here), getString(R.string.route_to_here) };
		return new AlertDialog.Builder(getActivity()).setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setRouteEndPoint(which == 0 ? EndPoint.Type.START : EndPoint.Type.FINISH, endPoint);
			}
		}).create();
	}

	/**
	 * Puts the end point into the route conditions. When both ends are then known, the route is
	 * searched in the map; otherwise the route search form opens to ask for the other end.
	 */
	public static void setRouteEndPoint(EndPoint.Type type, EndPoint endPoint) {
		RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
		if (type == EndPoint.Type.START) conditions.setStartAndFinish(endPoint, conditions.getFinish());
		else conditions.setStartAndFinish(conditions.getStart(), endPoint);

		Activity activity = MapView.getActivity();
		Intent intent;
		if (conditions.getStart().isSpecified() && conditions.getFinish().isSpecified()) {
			intent = new Intent(activity, MapActivity.class);
			intent.setAction(Actions.RUN_FIND_ROUTE_ASYNC_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else intent = new Intent(activity, RouteSearchActivity.class);
		activity.startActivity(intent);
	}
}
