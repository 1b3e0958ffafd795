package ru.pellatec.mapactivity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.pellatec.R;
import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.view.MapView;

/**
 * Splits the touches of the map screen: a gesture that starts on the info card moves the card,
 * any other goes to the map. Events of the frame are relative to it; events forwarded from the
 * card's tabs have screen coordinates.
 */
public class MapActivityFrameLayoutOnTouchListener implements View.OnTouchListener {

	private final GestureDetector infoCardGestureDetector;
	private final MapActivity activity;
	private MapView mapView;
	private boolean cardGesture;

	public MapActivityFrameLayoutOnTouchListener(GestureDetector infoCardGestureDetector, MapActivity activity) {
		this.infoCardGestureDetector = infoCardGestureDetector;
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean fromFrame = v.getId() == R.id.frameLayout;
		int[] origin = new int[2];
		if (fromFrame) v.getLocationOnScreen(origin);
		float screenY = origin[1] + event.getY();
		MovementBehaviorController controller = activity.getInfoCardBehaviorController();

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int[] card = new int[2];
			View cardView = activity.getGeoobjectInfoCard().getView();
			cardView.getLocationOnScreen(card);
			cardGesture = controller != null && controller.getExpansion() != MovementBehaviorController.Expansion.CONTRACTED
					&& screenY >= card[1];
		}
		if (cardGesture) {
			infoCardGestureDetector.onTouchEvent(event);
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) controller.endDrag();
			return true;
		}
		MapView map = findMapView();
		if (map == null) return false;
		int[] mapOrigin = new int[2];
		map.getLocationOnScreen(mapOrigin);
		MotionEvent mapEvent = MotionEvent.obtain(event);
		mapEvent.offsetLocation(origin[0] - mapOrigin[0], origin[1] - mapOrigin[1]);
		map.onTouch(mapEvent);
		mapEvent.recycle();
		// the whole gesture stays with this listener, so the map gets its moves too
		return true;
	}

	private MapView findMapView() {
		if (mapView == null) mapView = (MapView) activity.findViewById(R.id.map_view);
		return mapView;
	}
}
