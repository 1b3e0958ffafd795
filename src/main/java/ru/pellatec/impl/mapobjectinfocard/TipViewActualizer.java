package ru.pellatec.impl.mapobjectinfocard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pellatec.motorcarroute.Tip;
import ru.pellatec.view.following.UserLocationFollowerListener;

/**
 * Shows the next manoeuvre and the distance to it in the route tip panel while navigating.
 */
public class TipViewActualizer implements UserLocationFollowerListener {

	private static final String TIP_VIEW_TAG = "tip";

	private final TextView tipView;

	/**
	 * The tip text is put at the start of the panel once; a later actualizer of the same panel
	 * takes it over.
	 */
	public TipViewActualizer(View routeTipPanel) {
		TextView existing = (TextView) routeTipPanel.findViewWithTag(TIP_VIEW_TAG);
		if (existing == null) {
			existing = new TextView(routeTipPanel.getContext());
			existing.setTag(TIP_VIEW_TAG);
			existing.setTextSize(20);
			((ViewGroup) routeTipPanel).addView(existing, 0);
		}
		tipView = existing;
	}

	/**
	 * A null tip means none is left; needUpdateRoute means the user left the route, which is
	 * shown by a question mark until the route is found again.
	 */
	@Override
	public void actualizeNextTip(Tip nextTip, double metersToTip, boolean needUpdateRoute) {
		if (needUpdateRoute) tipView.setText("?");
		else if (nextTip == null) tipView.setText("");
		else tipView.setText(symbolOf(nextTip) + "  " + Math.round(metersToTip) + " m");
	}

	private static String symbolOf(Tip tip) {
		switch (tip.getType()) {
			case ROTATE_LEFT:
				return "\u2190";
			case ROTATE_RIGHT:
				return "\u2192";
			case STRAIGHT:
				return "\u2191";
			case RING_EXIT_90:
			case RING_EXIT_180:
			case RING_EXIT_270:
			case RING_EXIT_360:
				return "\u21BB " + tip.getRingExitNumber();
			case FINISH_ENDPOINT:
				return "\u25CF";
			default:
				return "";
		}
	}

	@Override
	public void onUserFollowingModeTurnedOn() {}

	@Override
	public void onUserFollowingModeWithScalingTurnedOn() {}

	@Override
	public void onUserFollowingCanceled() {}

	@Override
	public void onDeterminationOfCurrentUserPositionStarted() {}

	@Override
	public void onCurrentUserPositionNotFound() {}
}
