/*
 * Draws route-planning graphics on a map canvas as a top render layer: start and finish pins, the
 * active motorcar route as an outlined polyline, and dotted walking links at both of its ends. The
 * mode chooses which of these render() draws, and setFoundRoutes, setActiveRouteIndex and reset
 * decide which route is active. While drawing a motorcar route, the route is trimmed at the user's
 * position reported by the map's location follower. That position and its route index are kept
 * between frames, and the direction of the current segment is stored as the azimuth.
 */
package ru.pellatec.motorcarroute;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.impl.PointD;
import ru.pellatec.impl.style.LayerDecoratorsPool;
import ru.pellatec.impl.style.impl.RoutesDecorator;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.route.Route;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.EPSGConverter;
import ru.pellatec.view.MapView;
import ru.pellatec.view.following.UserLocationFollower;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.TopRender;

public class RouteManager extends TopRender
{
	private static final int ROUTE_PATH_STROKE_WIDTH = 5;
	/**
	 * Pin size in density-independent pixels; the static block converts it to device pixels using
	 * the display metrics.
	 */
	private static int PIN_WIDTH_DP = 20;
	private static int PIN_HEIGHT_DP = 23;
	private RouteConditions routeConditions;
	private List<Listener> listeners;
	private Mode mode;
	private List<Route> foundRoutes;
	private int activeRouteIndex;
	private static Bitmap startPin;
	private static Bitmap finishPin;
	private final Paint pathPaint = new Paint();
	private final Paint pathStrokePaint = new Paint();
	private final Paint walkPathPaint = new Paint();
	/**
	 * Bounds for the route line width and the dot spacing. renderRoutePath interpolates between
	 * them by viewport height, which it clamps to MIN_HEIGHT_LIMIT..MAX_HEIGHT_LIMIT.
	 */
	private static int MAX_ROUTE_WIDTH = 25;
	private static int MIN_ROUTE_WIDTH = 10;
	private static int MAX_DOTTED_LINE_INTERVAL = 20;
	private static int MIN_DOTTED_LINE_INTERVAL = 5;
	private static int MIN_HEIGHT_LIMIT = 12;
	private static int MAX_HEIGHT_LIMIT = 3500;
	private float azimuth;
	/**
	 * The user's last on-route node index and EPSG:3395 position. They let a frame in which the
	 * user is not on the route keep trimming the line where the user last was.
	 */
	private int lastRouteIndex;
	private double lastFollowerX;
	private double lastFollowerY;
	/**
	 * Only stored and returned here; rendering never reads it.
	 */
	private boolean isRouteSearchPerform;

	static {
		// Runs once when the class loads, so the application context must already be available.
		// Both pins are decoded and then rescaled to the same dp-based size.
		Resources res = Mobile4geo.getAppContext().getResources();
		startPin = BitmapFactory.decodeResource(res, R.drawable.a_pin);
		finishPin = BitmapFactory.decodeResource(res, R.drawable.b_pin);
		int pinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PIN_WIDTH_DP, res.getDisplayMetrics());
		int pinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PIN_HEIGHT_DP, res.getDisplayMetrics());
		startPin = Bitmap.createScaledBitmap(startPin, pinWidth, pinHeight, false);
		finishPin = Bitmap.createScaledBitmap(finishPin, pinWidth, pinHeight, false);
	}

	/**
	 * Starts in NO_RENDER with empty conditions and no routes. The two route paints share round
	 * joins and caps, and the walk paint fills the dots of the walking links.
	 */
	public RouteManager()
	{
		routeConditions = new RouteConditions();
		listeners = new ArrayList<>();
		mode = Mode.NO_RENDER;
		foundRoutes = new ArrayList<>();
		activeRouteIndex = 0;
		pathPaint.setColor(Color.parseColor("#0084d2"));
		pathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setDither(true);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathStrokePaint.setColor(Color.WHITE);
		pathStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		pathStrokePaint.setStyle(Paint.Style.STROKE);
		pathStrokePaint.setDither(true);
		pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		walkPathPaint.setStrokeWidth(0f);
		walkPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		walkPathPaint.setStyle(Paint.Style.FILL);
		walkPathPaint.setColor(Color.parseColor("#808080"));
		isRouteSearchPerform = false;
	}

	public RouteManager(Mode mode)
	{
		this();
		this.mode = mode;
	}

	/**
	 * instanceof also matches MotorcarRoute subclasses, unlike the exact class checks in render().
	 */
	public void clearCache()
	{
		routeConditions.getStart().clearCache();
		routeConditions.getFinish().clearCache();

		for (Route route : foundRoutes) {
			if (route instanceof MotorcarRoute) {
				MotorcarRoute motorcarRoute = (MotorcarRoute)route;
				motorcarRoute.getStart().clearCache();
				motorcarRoute.getFinish().clearCache();
			}
		}
	}

	public List<Route> getFoundRoutes()
	{
		return foundRoutes;
	}

	public Mode getMode()
	{
		return mode;
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
		// The decorator is borrowed and returned straight back to the pool without being used in
		// between.
		RoutesDecorator decorator = LayerDecoratorsPool.borrowDecorator(RoutesDecorator.class);
		LayerDecoratorsPool.returnDecorator(decorator);
	}

	public RouteConditions getRouteConditions()
	{
		return routeConditions;
	}

	public int getActiveRouteIndex()
	{
		return activeRouteIndex;
	}

	public void setActiveRouteIndex(int activeRouteIndex)
	{
		this.activeRouteIndex = activeRouteIndex;
	}

	/**
	 * The given list is kept as is, not copied. A later reset() therefore clears the caller's list
	 * too, and getFoundRoutes returns that same list.
	 */
	public void setFoundRoutes(List<Route> foundRoutes)
	{
		this.foundRoutes = foundRoutes;
		notifyAboutFoundRoutesChanged();
	}

	@Override
	public void render(Canvas canvas, MatrixEx matrix)
	{
		if (mode == Mode.NO_RENDER) {
			return;
		}

		// ROUTE_CONDITIONS draws only the chosen end points. ACTIVE_ROUTE needs a valid index, so
		// after reset() (index -1) nothing is drawn.
		if (mode == Mode.ROUTE_CONDITIONS) {
			renderEndPoints(routeConditions.getStart(), routeConditions.getFinish(), canvas, matrix);
		}

		if (mode == Mode.ACTIVE_ROUTE && isActiveRouteIndexValid()) {
			Route route = foundRoutes.get(activeRouteIndex);
			// Exact class comparison, so subclasses of MotorcarRoute or RoutingAnswer fall into
			// neither branch and are not drawn.
			if (route.getClass() == MotorcarRoute.class) {
				MotorcarRoute motorcarRoute = (MotorcarRoute)route;
				renderRoutePath(motorcarRoute, canvas, matrix);
				renderEndPoints(motorcarRoute.getStart(), motorcarRoute.getFinish(), canvas, matrix);
			} else if (route.getClass() == RoutingAnswer.class) {
				route.draw(canvas, matrix);
			}
		}
	}

	private boolean isActiveRouteIndexValid()
	{
		return activeRouteIndex >= 0 && activeRouteIndex < foundRoutes.size();
	}

	/**
	 * Each pin is centred horizontally and drawn above the point, so its bottom edge touches the
	 * location; for example, a 40x46 px pin at screen (100, 200) is placed at (80, 154). An end
	 * point that is not specified is skipped. Alpha 200 of 255 makes both pins slightly
	 * translucent.
	 */
	private void renderEndPoints(EndPoint start, EndPoint finish, Canvas canvas, MatrixEx matrix)
	{
		if (start.isSpecified()) {
			Location epsg = new Location(0, 0);
			start.getLocationEPSG3395(epsg);

			// Coordinates are shifted by the world offset before mapping, the same way
			// renderRoutePath maps its nodes.
			float[] screenPoints = matrix.map((float)epsg.x() - WorldOffset.x(), (float)epsg.y() - WorldOffset.y());
			Paint paint = new Paint();
			paint.setAlpha(200);
			canvas.drawBitmap(startPin, screenPoints[0] - startPin.getWidth() / 2, screenPoints[1] - startPin.getHeight(), paint);
		}

		if (finish.isSpecified()) {
			Location epsg = new Location(0, 0);
			finish.getLocationEPSG3395(epsg);

			float[] screenPoints = matrix.map((float)epsg.x() - WorldOffset.x(), (float)epsg.y() - WorldOffset.y());
			Paint paint = new Paint();
			paint.setAlpha(200);
			canvas.drawBitmap(finishPin, screenPoints[0] - finishPin.getWidth() / 2, screenPoints[1] - finishPin.getHeight(), paint);
		}
	}

	private void renderRoutePath(MotorcarRoute motorcarRoute, Canvas canvas, MatrixEx matrix)
	{
		float viewPortHeight = MapView.getViewPort().getHeight();
		if (viewPortHeight > MAX_HEIGHT_LIMIT) {
			viewPortHeight = MAX_HEIGHT_LIMIT;
		}
		if (viewPortHeight < MIN_HEIGHT_LIMIT) {
			viewPortHeight = MIN_HEIGHT_LIMIT;
		}
		// Smaller viewport heights give thicker lines and wider dot spacing. At the minimum height
		// of 12 the width is 25 and the interval 20; at 3500 they are 10 and 5. At 1756 the
		// fraction is 1744/3488 = 0.5, which gives a width of 17.5 and an interval of 12.5.
		float routeWidth = MIN_ROUTE_WIDTH + (1 - (viewPortHeight - MIN_HEIGHT_LIMIT) / (MAX_HEIGHT_LIMIT - MIN_HEIGHT_LIMIT)) * (MAX_ROUTE_WIDTH - MIN_ROUTE_WIDTH);
		float dottedLineInterval = MIN_DOTTED_LINE_INTERVAL + (1 - (viewPortHeight - MIN_HEIGHT_LIMIT) / (MAX_HEIGHT_LIMIT - MIN_HEIGHT_LIMIT)) * (MAX_DOTTED_LINE_INTERVAL - MIN_DOTTED_LINE_INTERVAL);

		pathPaint.setStrokeWidth(routeWidth);
		// The white outline is 5 px wider, so after both draws it shows 2.5 px on each side of the
		// blue line.
		pathStrokePaint.setStrokeWidth(routeWidth + ROUTE_PATH_STROKE_WIDTH);
		List<Location> routeNodes = motorcarRoute.getNodes();
		int numberOfNodes = routeNodes.size();

		EndPoint extremeStart = motorcarRoute.getStart();
		EndPoint extremeFinish = motorcarRoute.getFinish();

		Location startLocation = new Location();
		// If either end point cannot give an EPSG:3395 location, nothing of the route is drawn.
		if (!extremeStart.getLocationEPSG3395(startLocation)) {
			return;
		}
		Location finishLocation = new Location();
		if (!extremeFinish.getLocationEPSG3395(finishLocation)) {
			return;
		}

		float [] startPoint = new float[2];
		startPoint[0] = (float)startLocation.x() - WorldOffset.x();
		startPoint[1] = (float)startLocation.y() - WorldOffset.y();
		matrix.mapPoints(startPoint);

		// These use the second and second-to-last nodes, so the route needs at least three nodes.
		// They are the inner ends of the two dotted walking links.
		float [] projStart = new float[2];
		projStart[0] = (float)routeNodes.get(1).x() - WorldOffset.x();
		projStart[1] = (float)(routeNodes.get(1).y() - WorldOffset.y());
		matrix.mapPoints(projStart);

		float [] projFinish = new float[2];
		projFinish[0] = (float)routeNodes.get(numberOfNodes - 2).x() - WorldOffset.x();
		projFinish[1] = (float)routeNodes.get(numberOfNodes - 2).y() - WorldOffset.y();
		matrix.mapPoints(projFinish);

		float [] finishPoint = new float[2];
		finishPoint[0] = (float)finishLocation.x() - WorldOffset.x();
		finishPoint[1] = (float)finishLocation.y() - WorldOffset.y();
		matrix.mapPoints(finishPoint);

		Path routePath = new Path();
		UserLocationFollower userLocationFollower = MapView.getUserLocationFollower();
		android.location.Location currentBestLocation = userLocationFollower.getCurrentBestLocation();

		double startFollowerX = 0;
		double startFollowerY = 0;
		// The first and last nodes are left out, so xyNodes[i] corresponds to routeNodes[i + 1].
		List<PointD> xyNodes = toDrawableCoordinates(routeNodes, matrix);
		Integer routeIndex = userLocationFollower.getNearestRouteIndex();

		if (currentBestLocation != null && userLocationFollower.isUserOnRoute()) {
			double[] epsgFollower = EPSGConverter.epsg4326To3395(currentBestLocation.getLatitude(), currentBestLocation.getLongitude());
			PointD followerPoint = matrix.map(new PointD(epsgFollower[0], epsgFollower[1]));
			startFollowerX = followerPoint.x;
			startFollowerY = followerPoint.y;

			// Moves the index one node further when the user's screen point lies inside the
			// bounding box of the segment from routeIndex to routeIndex + 1.
			if (routeIndex >= 0 && xyNodes.size() > (routeIndex + 1)) {
				if (isPointOnLine(followerPoint, xyNodes.get(routeIndex), xyNodes.get(routeIndex + 1))) {
					routeIndex += 1;
				}
			}
			lastFollowerX = epsgFollower[0];
			lastFollowerY = epsgFollower[1];
			lastRouteIndex = routeIndex;
		} else {
			// When the user is off the route, the position saved on the last on-route frame is
			// reused. If that index is 0, the line starts at the first drawable node.
			if (routeNodes.size() > 0) {
				if (lastRouteIndex == 0) {
					startFollowerX = xyNodes.get(0).x;
					startFollowerY = xyNodes.get(0).y;
					routeIndex = 0;
				} else {
					PointD followerPoint = matrix.map(new PointD(lastFollowerX, lastFollowerY));
					startFollowerX = followerPoint.x;
					startFollowerY = followerPoint.y;
					routeIndex = lastRouteIndex;
				}
			}
		}

		Location nextNode;
		Location currentNode;

		// Near the end of the node list, the last two nodes are used instead, so an azimuth is
		// still produced.
		if (routeNodes.size() > routeIndex + 1) {
			nextNode = routeNodes.get(routeIndex + 1);
			currentNode = routeNodes.get(routeIndex);
		} else {
			nextNode = routeNodes.get(routeNodes.size() - 1);
			currentNode = routeNodes.get(routeNodes.size() - 2);
		}

		double dx = currentNode.x() - nextNode.x();
		double dy = currentNode.y() - nextNode.y();

		// The angle points from the next node to the current one, turned by 90 degrees. For
		// example, current (0, 0) and next (10, 0) give atan2(0, -10) = 180°, so the azimuth is
		// 270°.
		double angle = Math.atan2(dy, dx);
		angle += Math.PI / 2;
		azimuth = (float)Math.toDegrees(angle);

		// At index 0 the loop starts from node 1 after moving to node 0. Otherwise the path starts
		// at the follower point, so segments already passed are not drawn.
		if (routeIndex == 0) {
			routePath.moveTo((float) xyNodes.get(0).x, (float) xyNodes.get(0).y);
			routeIndex++;
		} else {
			routePath.moveTo((float) startFollowerX, (float)startFollowerY);
		}

		for (int i = routeIndex; i < xyNodes.size(); i++) {
			PointD pd = xyNodes.get(i);
			routePath.lineTo((float)pd.x, (float)pd.y);
		}
		// The outline is drawn first so that the blue line covers its centre.
		canvas.drawPath(routePath, pathStrokePaint);
		canvas.drawPath(routePath, pathPaint);
		PointF walkStart = new PointF(startPoint[0], startPoint[1]);
		PointF walkFinish = new PointF(projStart[0], projStart[1]);
		float dotRadius = routeWidth / 2;
		// One dotted link joins the start end point to the first route node, and the other joins
		// the last route node to the finish. The dot radius is half the line width.
		DottedLineDrawer.drawDottedLine(walkStart, walkFinish, dotRadius, dottedLineInterval, canvas, walkPathPaint, matrix);
		walkStart = new PointF(projFinish[0], projFinish[1]);
		walkFinish = new PointF(finishPoint[0], finishPoint[1]);
		DottedLineDrawer.drawDottedLine(walkStart, walkFinish, dotRadius, dottedLineInterval, canvas, walkPathPaint, matrix);
	}

	/**
	 * The test only checks the segment's bounding box, not the distance from the line.
	 */
	private boolean isPointOnLine(PointD user, PointD p1, PointD p2)
	{
		return isBetweenX(user, p1, p2) && isBetweenY(user, p1, p2);
	}

	private boolean isBetweenX(PointD user, PointD p1, PointD p2)
	{
		// The signs differ when x lies between the two ends or on exactly one of them. For
		// example, x = 5 against 0 and 10 gives +1 and -1. When both ends share the user's x, both
		// signs are 0, so the test fails.
		return Math.signum(user.x - p1.x) != Math.signum(user.x - p2.x);
	}

	private boolean isBetweenY(PointD user, PointD p1, PointD p2)
	{
		return Math.signum(user.y - p1.y) != Math.signum(user.y - p2.y);
	}

	/**
	 * Maps each inner node, shifted by the world offset, to screen coordinates. A list with two or
	 * fewer nodes yields an empty result.
	 */
	private List<PointD> toDrawableCoordinates(List<Location> routeNodes, MatrixEx matrix)
	{
		List<PointD> drawableCoordinates = new ArrayList<>(routeNodes.size());
		for (int i = 1; i < routeNodes.size() - 1; i++) {
			Location l = routeNodes.get(i);
			float[] p = new float[]{(float)l.x() - WorldOffset.x(), (float)l.y() - WorldOffset.y()};
			matrix.mapPoints(p);
			PointD point = new PointD(p[0], p[1]);
			drawableCoordinates.add(point);
		}
		return drawableCoordinates;
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}

	public Route getActiveRoute()
	{
		// No route selected (an empty list, or -1 after reset()) yields null.
		if (!isActiveRouteIndexValid()) {
			return null;
		}

		return foundRoutes.get(activeRouteIndex);
	}

	/**
	 * The index -1 makes getActiveRoute return null and stops render from drawing a route until a
	 * new index is set.
	 */
	public void reset()
	{
		routeConditions.reset();
		foundRoutes.clear();
		activeRouteIndex = -1;
		isRouteSearchPerform = false;
	}

	private void notifyAboutFoundRoutesChanged()
	{
	}

	/**
	 * Degrees, as computed during the last renderRoutePath call. It stays unchanged in frames
	 * where no motorcar route is drawn.
	 */
	public float getAzimuth()
	{
		return azimuth;
	}

	public boolean isRouteSearchPerform()
	{
		return isRouteSearchPerform;
	}

	public void setRouteSearchPerform(boolean routeSearchPerform)
	{
		isRouteSearchPerform = routeSearchPerform;
	}



	/**
	 * Receives motorcar routes only, although foundRoutes holds any Route.
	 */
	public interface Listener
	{
		void onFoundRoutesChanged(List<MotorcarRoute> foundRoutes);
	}

	/**
	 * Chooses what render() draws: nothing, only the condition pins, or the active route.
	 */
	public enum Mode
	{
		NO_RENDER, ROUTE_CONDITIONS, ACTIVE_ROUTE
	}
}
