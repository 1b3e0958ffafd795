package ru.pellatec.motorcarroute;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;

/**
 * The list of a car route's manoeuvres, each with its distance from the start.
 */
public class RouteTipsAdapter extends ArrayAdapter<Tip> {

	private static String[] texts;

	public RouteTipsAdapter(Context context, List<Tip> tips) {
		super(context, android.R.layout.simple_list_item_1, tips);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(describe(getItem(position)));
		return view;
	}

	/**
	 * What to do and how far from the start, such as "Turn left, 350 m".
	 */
	public static synchronized String describe(Tip tip) {
		if (texts == null) refreshStringResources();
		String what;
		switch (tip.getType()) {
			case START_ENDPOINT:
				what = texts[0];
				break;
			case FINISH_ENDPOINT:
				what = texts[1];
				break;
			case ROTATE_LEFT:
				what = texts[2];
				break;
			case ROTATE_RIGHT:
				what = texts[3];
				break;
			case STRAIGHT:
				what = texts[4];
				break;
			default:
				what = String.format(texts[5], tip.getRingExitNumber());
		}
		double kilometres = tip.getDistanceInKilometers();
		return what + ", " + (kilometres < 1 ? Math.round(kilometres * 1000) + " " + texts[6]
				: String.format(Locale.getDefault(), "%.1f %s", kilometres, texts[7]));
	}

	public static synchronized void refreshStringResources() {
		Context context = Mobile4geo.getAppContext();
		int[] ids = { R.string.route_tip_start, R.string.route_tip_finish, R.string.route_tip_left,
				R.string.route_tip_right, R.string.route_tip_straight, R.string.route_tip_ring_exit,
				R.string.metre_short, R.string.kilometre_short };
		texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) texts[i] = context.getString(ids[i]);
	}
}
