package ru.pellatec.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.spatial.geometry.RectToolkit;
import ru.pellatec.system.CollectionsToolKit;
import ru.pellatec.system.GeometryPaintedEnvelopCalculator;
import ru.pellatec.system.GeoobjectToolKit;
import ru.pellatec.system.ImmutableRectShell;
import ru.pellatec.view.following.UserLocationFollower;
import ru.pellatec.view.impl.gestures.GesturesHandler;
import ru.pellatec.view.impl.gestures.MapViewGestureDetector;
import ru.pellatec.view.impl.gestures.impl.GesturesProcessorsFactory;
import ru.pellatec.view.impl.pins.PinManager;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.selection.CustomSelectionDetector;
import ru.pellatec.view.impl.selection.GeometrySelectionDetector;
import ru.pellatec.view.impl.selection.GeoobjectSelector;
import ru.pellatec.view.impl.selection.SelectionDetectingNotificator;
import ru.pellatec.view.impl.selection.SelectionState;
import ru.pellatec.view.marker.MapMarker;
import ru.pellatec.view.viewport.ViewPort;

/**
 * Surface view for the map, plus a static registry of the map's shared collaborators that other
 * code reaches through the static getters. The static fields are built in declaration order, each
 * fed the ones before it: map data, viewport, location follower, gesture handler and selection
 * detectors. The static block then registers the overlay renderers and the selection and gesture
 * listeners. Selection requests of several shapes all funnel into one MapSelection handed to
 * RenderControl, followed by a repaint of the old and new envelopes. Each instance forwards
 * touches to a gesture detector and surface lifecycle events to RenderControl and the shared map
 * size.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Set by the most recent MapView constructor and, being static, shared by every instance.
	 */
	private static Activity activity;

	// First of all, create all object with common dependencies
	private final static GeometryPaintedEnvelopCalculator geometryEnveloper = new GeometryPaintedEnvelopCalculator();

	/**
	 * Starts at 0 by 0 and is resized in surfaceChanged. The viewport and the gesture handler are
	 * given this same object.
	 */
	private static final MapData mapData = new MapData(0, 0);
	private static ViewPort viewPort = new ViewPort(mapData);

	private static UserLocationFollower userLocationFollower = new UserLocationFollower(viewPort);

	private static GesturesHandler gesturesHandler = GesturesProcessorsFactory.createGesturesHandler(viewPort, mapData);

	private static SelectionDetectingNotificator selectionsNotificator = new SelectionDetectingNotificator();
	private static GeometrySelectionDetector geometrySelectionDetector = new GeometrySelectionDetector(
			selectionsNotificator);
	private static CustomSelectionDetector customSelectionDetector = new CustomSelectionDetector(selectionsNotificator);
	private static GeoobjectSelector geoobjectSelector = new GeoobjectSelector(geometrySelectionDetector);

	// previous geometry selection
	private static MapSelection previousSelection;

	private static PinManager organizationsPinManager = new PinManager();
	private static RouteManager routeManager = new RouteManager();
	private static MapMarker marker = new MapMarker();

	static {
		// Runs after every static field above has been initialised, so none of these registrations
		// receives a null.
		RenderControl.addTopRender(marker);
		RenderControl.addTopRender(organizationsPinManager);
		RenderControl.addTopRender(userLocationFollower);
		RenderControl.addTopRender(new CompassArrowRender());
		RenderControl.addTopRender(routeManager);

		selectionsNotificator.addListener(organizationsPinManager);
		selectionsNotificator.addListener(marker);

		gesturesHandler.addListener(userLocationFollower);
	}

	public static Activity getActivity() {
		return activity;
	}

	public static ViewPort getViewPort() {
		return viewPort;
	}

	public static GesturesHandler getGesturesHandler() {
		return gesturesHandler;
	}

	public static SelectionDetectingNotificator getSelectionDetectingNotificator() {
		return selectionsNotificator;
	}

	public static GeometrySelectionDetector getGeometrySelectionDetector() {
		return geometrySelectionDetector;
	}

	public static CustomSelectionDetector getCustomSelectionDetector() {
		return customSelectionDetector;
	}

	public static GeoobjectSelector getGeoobjectSelector() {
		return geoobjectSelector;
	}

	public static UserLocationFollower getUserLocationFollower() {
		return userLocationFollower;
	}

	public static PinManager getOrganizationsPinManager() {
		return organizationsPinManager;
	}

	public static RouteManager getRouteManager() {
		return routeManager;
	}

	public static MapMarker getMarker() {
		return marker;
	}

	public static void unsetSelection() {
		setSelection(Collections.<Long> emptyList());
	}

	public static void setSelection(SelectionState selection) {
		Collection<Long> geoobjectGeometries = GeoobjectToolKit.getGeometriesOf(selection.getSelectedGeoobject());
		// The geoobject's geometries take priority. Only when it has none is the first selected
		// geometry used alone, and with neither, the selection is cleared through an empty list.
		if (geoobjectGeometries.isEmpty()) {
			Geometry firstSelectedGeometry = selection.getFirstSelectedGeometry();
			if (firstSelectedGeometry != null) {
				List<Long> singleGeometryIds = new ArrayList<Long>(1);
				singleGeometryIds.add(firstSelectedGeometry.getId());
				setSelection(singleGeometryIds);
				return;
			}
		}
		setSelection(geoobjectGeometries);
	}

	public static void setSelection(Collection<Long> ids) {
		// All id-based overloads end here, wrapping the ids in a SimpleMapSelection.
		MapSelection selection = new SimpleMapSelection(CollectionsToolKit.getArrayFromCollection(ids));
		setSelection(selection);
	}

	public static void setSelection(MapSelection selection) {
		RenderControl.setSelection(selection);
		// Repaints only while the map activity is on screen. previousSelection is still recorded,
		// so a later call erases the right old area.
		if (MapActivity.isCurrentlyDisplayed()) {
			ImmutableRectShell mapBounds = viewPort.getCurrentView();
			Rect bounds = new Rect(mapBounds.left(), mapBounds.top(), mapBounds.right(), mapBounds.bottom());
			RectF envelope = getGeometriesEnvelope(selection, bounds);
			// Both envelopes are clipped to the visible bounds before the update, so only the
			// on-screen parts of the new and old selections are redrawn.
			RectF previousEnvelope = getGeometriesEnvelope(previousSelection, bounds);
			RenderControl.update(RectToolkit.getIntersecionOf(envelope, new RectF(bounds)),
					RectToolkit.getIntersecionOf(previousEnvelope, new RectF(bounds)));
		}
		previousSelection = selection;
	}

	private static RectF getGeometriesEnvelope(MapSelection selection, Rect mapBounds) {
		// A selection that carries its own envelope uses it directly. Otherwise the envelope is
		// computed from its geometry ids within the map bounds.
		if (selection.getEnvelope() != null)
			return new RectF(selection.getEnvelope());
		List<Long> ids = CollectionsToolKit.arrayToList(selection.getSelectedIds());
		return geometryEnveloper.calculateFloatEnvelopeOf(ids, mapBounds);
	}

	public static void setSelection(long id) {
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(id);
		setSelection(ids);
	}

	private final MapViewGestureDetector gesturesDetector;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast requires an Activity context; any other context throws ClassCastException here.
		activity = (Activity) context;

		// Gestures detected on this view feed the shared static handler.
		gesturesDetector = GesturesProcessorsFactory.createMapViewGestureDetector(context, gesturesHandler);

		if (context != null) {
			getHolder().addCallback(this);
		} else {
			throw new IllegalArgumentException("Context must be an activity subclass");
		}
	}

	/**
	 * This is not an override of View.onTouchEvent, so touch events reach the detector only when a
	 * caller passes them here.
	 */
	public boolean onTouch(MotionEvent event) {
		return gesturesDetector.onTouchEvent(event);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// RenderControl and mapData store the new size before viewPort is told it changed, and the
		// full render comes after both.
		RenderControl.setMapSize(width, height);
		mapData.setWidth(width);
		mapData.setHeight(height);
		viewPort.onMapSizesChanged();
		RenderControl.fullRender();
		organizationsPinManager.setMapSize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// RenderControl is given this view while its surface exists and releases it in
		// surfaceDestroyed.
		RenderControl.attachView(this);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		RenderControl.detachView(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {

	}
}
