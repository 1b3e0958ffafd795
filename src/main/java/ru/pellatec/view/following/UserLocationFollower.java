package ru.pellatec.view.following;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.R;
import ru.pellatec.impl.GeometryToolkit;
import ru.pellatec.impl.NearestPointDeterminationResult;
import ru.pellatec.impl.PointD;
import ru.pellatec.mapactivity.MapState;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.motorcarroute.RouteFinder;
import ru.pellatec.motorcarroute.Tip;
import ru.pellatec.motorcarroute.TipRecognizer;
import ru.pellatec.route.Route;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.LocationToolKit;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.EPSGConverter;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.gestures.GesturesHandlerListener;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.TopRender;
import ru.pellatec.view.impl.render.ViewTransformation;
import ru.pellatec.view.viewport.ViewPort;

/**
 * This class follow user's GPS marker
 * Класс, слушающий изменение текущих координат пользователя и транслирующий его на вью порт при
 * режиме следования
 */
public class UserLocationFollower extends TopRender implements GesturesHandlerListener, LocationListener {
    private static final float USER_LOCATION_POINT_SIZE_DP = 18;
    private static final float USER_LOCATION_POINT_SIZE_DP_ACTIVE = 36;
    /**
     * The unscaled arrow width is its height divided by this ratio: 20 / 1.26 ≈ 15.873 dp, doubled
     * for the active size.
     */
    private static final float USER_LOCATION_ARROW_ASPECT_RATIO = 1.26f;
    private static final float USER_LOCATION_ARROW_HEIGHT_DP = 20;
    private static final float USER_LOCATION_ARROW_HEIGHT_DP_ACTIVE = 40;
    private static final float USER_LOCATION_ARROW_WIDTH_DP = 15.873016F;
    private static final float USER_LOCATION_ARROW_WIDTH_DP_ACTIVE = 31.746033F;
    /**
     * Default delay handed to UserFollowViewPortModifier by the one-argument constructor.
     */
    private static final int DEFAULT_TIME_BEFORE_REENABLING_SCALE = 3400;
    /**
     * Distances below this snap the fix onto the route; from here up to SECOND_RING_RADIUS
     * listeners are only told the route needs updating; above SECOND_RING_RADIUS a new route is
     * searched. Distances are measured between points in the projected map coordinates.
     */
    private static final int FIRST_RING_RADIUS = 50;
    private static final int SECOND_RING_RADIUS = 150;
    /**
     * Lower bound of the marker snap distance: the drawn marker jumps onto the route when within
     * max(accuracy, 14).
     */
    private static final int MAGNETIC_RADIUS = 14;
    /**
     * Snapping and route checks run only when this is true and snapRoute is non-null.
     */
    private boolean snapToRoute;
    /**
     * True when the drawn marker sits on the route; render then orients the arrow by the route
     * azimuth instead of the fix bearing.
     */
    private boolean isDrawnToRoute;
    private MotorcarRoute snapRoute;
    private final List<UserLocationFollowerListener> listeners = new ArrayList<>();

    public boolean isSnapToRoute() {
        return snapToRoute;
    }

    public void setSnapToRoute(boolean snapToRoute) {
        this.snapToRoute = snapToRoute;
    }

    public MotorcarRoute getSnapRoute() {
        return snapRoute;
    }

    public void setSnapRoute(MotorcarRoute snapRoute) {
        this.snapRoute = snapRoute;
    }

    /**
     * add listener for user location following
     * @param listener слушатель включения/выключения режима следования
     */
    public void addListener(UserLocationFollowerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserLocationFollowerListener listener) {
        listeners.remove(listener);
    }

    public enum Mode {NONE, FOLLOWING, FOLLOWING_AND_SCALING}

    private final ViewPort viewPort;
    private final UserFollowViewPortModifier viewPortModifier;
    private Location currentBestLocation;
    private Location drawableLocation;
    private boolean isFollowingMode;
    private Paint estimatedAccuracyPaint;
    /**
     * Nearest route segment from the last snapped fix; stays null until one happens and keeps its
     * old value when snapping is off.
     */
    private Integer nearestRouteIndex;

    /**
     * Written by both render and onLocationChanged; it holds the last converted position.
     */
    private double[] epsg3395Positions;
    private boolean isUserOnRoute;

    public UserLocationFollower(ViewPort viewPort) {
        this(viewPort, true, DEFAULT_TIME_BEFORE_REENABLING_SCALE);
    }

    public UserLocationFollower(ViewPort viewPort, boolean zoomEnabled, long timeBeforeReenablingScale) {
        this.viewPort = viewPort;
        this.viewPortModifier = new UserFollowViewPortModifier(zoomEnabled, timeBeforeReenablingScale);
        snapToRoute = false;
        isUserOnRoute = false;
        estimatedAccuracyPaint = new Paint();
        estimatedAccuracyPaint.setColor(Color.parseColor("#0084d2"));
        estimatedAccuracyPaint.setStyle(Paint.Style.FILL);
        // Alpha 51 of 255 makes the accuracy circle about 20% opaque.
        estimatedAccuracyPaint.setAlpha(51);
    }


    public Mode getMode() {
        return viewPortModifier.getMode();
    }

    public Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    /**
     * Draws the user location marker with its estimated accuracy circle.
     *
     * @param canvas map image
     * @param transform map transformation
     */
    @Override
    public void render(Canvas canvas, MatrixEx transform) {
        // Without an active render context the marker is dropped, so nothing is drawn until the
        // next fix sets it again.
        if (RenderControl.getActiveContext() == null) drawableLocation = null;
        if (drawableLocation != null) {
            epsg3395Positions = EPSGConverter.epsg4326To3395(drawableLocation.getLatitude(), drawableLocation.getLongitude());

            // Converts the projected marker position to screen coordinates with the current map
            // transform.
            float[] center = transform.map((float) epsg3395Positions[0], (float) epsg3395Positions[1]);
            float centerX = center[0];
            float centerY = center[1];

            // user location drawable part
            Resources resources = RenderControl.getResources();
            if (resources != null) {
                Drawable drawable;
                int drawableSize;
                if (this.drawableLocation.hasBearing()) {
                    // Rotation is reported under the GPS source; the fix bearing is negated, while
                    // the route azimuth is used as given.
                    ViewTransformation.rotateAngle(isDrawnToRoute ? MapView.getRouteManager().getAzimuth() : -this.drawableLocation.getBearing(), ViewTransformation.GPS_SOURCE);
                    drawable = resources.getDrawable(R.drawable.gps_arrow);
                    int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            isFollowingMode ? USER_LOCATION_ARROW_WIDTH_DP_ACTIVE : USER_LOCATION_ARROW_WIDTH_DP,
                            resources.getDisplayMetrics());
                    int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            isFollowingMode ? USER_LOCATION_ARROW_HEIGHT_DP_ACTIVE : USER_LOCATION_ARROW_HEIGHT_DP,
                            resources.getDisplayMetrics());
                    // Bounds are centred on the origin because the canvas is translated to the
                    // marker position before drawing.
                    drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
                } else {
                    drawable = resources.getDrawable(R.drawable.gps_point);
                    drawableSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            isFollowingMode ? USER_LOCATION_POINT_SIZE_DP_ACTIVE : USER_LOCATION_POINT_SIZE_DP,
                            resources.getDisplayMetrics());
                    drawable.setBounds(-drawableSize / 2, -drawableSize / 2, drawableSize / 2, drawableSize / 2);
                }
                // From here the canvas origin is the marker, so the circle and icon are drawn at
                // (0, 0).
                canvas.translate(centerX, centerY);
                // estimated accuracy
                canvas.drawCircle(
                        0, 0,
                        transform.mapRadius((float)EPSGConverter.metersToEPSG(this.drawableLocation.getAccuracy())),
                        estimatedAccuracyPaint);
                // rotate up arrow
                if (this.drawableLocation.hasBearing() && !Configuration.followGPS()) {
                    // The icon itself is rotated by the bearing only when the map is not already
                    // following GPS rotation.
                    canvas.rotate(this.drawableLocation.getBearing());
                }
                drawable.draw(canvas);
                // Resets the canvas to the identity matrix, undoing the translate and rotate so
                // later drawing is not shifted.
                canvas.setMatrix(null);

            }

        }
    }


    /**
     * Projects the position onto the route polyline and returns both the nearest point and the
     * index of the segment it lies on.
     */
    private NearestLocationDeterminationResult determineNearestLocationOnRoute(
            MotorcarRoute route, ru.pellatec.system.Location currentPosition) {
        NearestPointDeterminationResult nearestPointDeterminationResult =
                GeometryToolkit.determineNearestPointOnPolyline(route.asPolyline(), currentPosition.asPointD());
        NearestLocationDeterminationResult result = new NearestLocationDeterminationResult();
        result.setNearestLocation(pointDAsLocation(nearestPointDeterminationResult.getNearestPoint()));
        result.setNearestSegmentIndex(nearestPointDeterminationResult.getNearestSegmentIndex());
        return result;
    }

    private ru.pellatec.system.Location pointDAsLocation(PointD pointD) {
        return new ru.pellatec.system.Location(pointD.x, pointD.y);
    }

    /**
     * Turn user tracking on.
     * It can be called multiple times.
     */
    public void followMe() {
        // Listeners are told only when the mode actually changes. Calling this again still
        // re-applies the mode and recentres. The screen stays on only in scaling mode.
        MapView.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (viewPortModifier.getMode() != Mode.FOLLOWING) {
            for (UserLocationFollowerListener listener: listeners) {
                listener.onUserFollowingModeTurnedOn();
            }
        }
        // The mode is applied even when unchanged, and startFollowing recentres on the last fix.
        viewPortModifier.changeFollowMode(Mode.FOLLOWING);
        startFollowing();
    }

    /**
     * Следует ли пользователь маршруту
     * @return показать можно ли следовать маршруту
     */
    public boolean isUserOnRoute() {
        return isUserOnRoute;
    }

    public boolean isFollowingMode() {
        return isFollowingMode;
    }

    /**
     * If a fix is already known, it is replayed through onLocationChanged so the viewport moves at
     * once; otherwise listeners learn that positioning has started.
     */
    private void startFollowing() {
        if (currentBestLocation != null) {
            onLocationChanged(currentBestLocation);
        } else {
            for (UserLocationFollowerListener listener: listeners) {
                listener.onDeterminationOfCurrentUserPositionStarted();
            }
        }
        isFollowingMode = true;
    }

    /**
     * Turn user tracking on (with scaling).
     * It can be called multiple times.
     */
    public void followMeWithScaling() {
        // Switching from plain following to scaling also counts as a change and notifies
        // listeners.
        if (viewPortModifier.getMode() != Mode.FOLLOWING_AND_SCALING) {
            for (UserLocationFollowerListener listener: listeners) {
                listener.onUserFollowingModeWithScalingTurnedOn();
            }
        }
        // Screen stays on only in scaling mode. followMe and cancelFollowMode always clear the
        // flag, whatever mode was active.
        MapView.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        viewPortModifier.changeFollowMode(Mode.FOLLOWING_AND_SCALING);
        startFollowing();
    }

    /**
     * Any fling turns off GPS rotation and leaves follow mode; onScroll delegates here, so
     * scrolling does the same.
     */
    @Override
    public void onFling() {
        MapState.changeGpsRotatePreference(false);
        cancelFollowMode();
    }

    @Override
    public void onScroll() {
        onFling();
    }

    @Override
    public void onZoom() {
        // A user zoom does not cancel following; it only suspends automatic scaling for a while in
        // the modifier.
        viewPortModifier.temporaryDisableScaling();
    }

    @Override
    public void onZoomStarted() {

    }

    @Override
    public void onZoomEnded() {

    }

    /**
     * Turn user following off.
     */
    public void cancelFollowMode() {
        MapView.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Listeners hear a cancel only if some follow mode was active; the screen flag is cleared
        // regardless.
        if (viewPortModifier.getMode() != Mode.NONE) {
            for (UserLocationFollowerListener listener: listeners) {
                listener.onUserFollowingCanceled();
            }
        }
        viewPortModifier.changeFollowMode(Mode.NONE);
        isFollowingMode = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // map location to 3395 projection
        double[] currentPosition = EPSGConverter.epsg4326To3395(location.getLatitude(), location.getLongitude());
        // A copy for drawing, so snapping the coordinates of location below does not move the
        // marker unless drawableLocation is reassigned to it.
        drawableLocation = new Location(location);
        // set first, so a route searched again below starts from this fix
        currentBestLocation = location;
        // Route flags are reset on every fix and set again only if this fix is snapped.
        isDrawnToRoute = false;
        isUserOnRoute = false;
        Integer nearestSegmentIndex = null;
        if (snapToRoute && snapRoute != null) {
            // WorldOffset is added to bring the projected fix into the coordinate space of the
            // route nodes; the snapped point later subtracts it again.
            ru.pellatec.system.Location mapCurrentPosition = new ru.pellatec.system.Location(
                    currentPosition[0] + WorldOffset.x(),
                    currentPosition[1] + WorldOffset.y()
            );
            NearestLocationDeterminationResult nearestResult = determineNearestLocationOnRoute(snapRoute, mapCurrentPosition);
            ru.pellatec.system.Location nearestRouteLocation = nearestResult.getNearestLocation();
            double distance = GeometryToolkit.calculateSegmentLength(mapCurrentPosition.asPointD(), nearestRouteLocation.asPointD());
            nearestSegmentIndex = nearestResult.getNearestSegmentIndex();
            // Far from the route: a new route is built from the current location to the previous
            // finish, and the first result becomes the snap route and the active selection.
            if (distance > SECOND_RING_RADIUS) {
                epsg3395Positions = currentPosition;
                // auto-update
                RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
                final EndPoint start = new EndPoint(EndPoint.SpecifyMethod.MY_LOCATION, null, null, 0, true,
                        false, null);
                EndPoint finish = conditions.getFinish();
                conditions = new RouteConditions(new EndPoint(start), finish);
                RouteFinder finder = new RouteFinder();
                List<Route> routes = new ArrayList<Route>();
                // findRoute fills the supplied list; an empty list means no route was found.
                finder.findRoute(conditions, routes);
                // with no road from here, the route is kept and the user is told it is left
                if (routes.isEmpty()) actualizeListenersNextTipInfo(-1, null, true);
                else {
                    TipRecognizer recognizer = new TipRecognizer();

                    MotorcarRoute route= (MotorcarRoute)routes.get(0);
                    route.setTips(recognizer.recognizeTips(route));
                    snapRoute = route;
                    MapView.getRouteManager().setFoundRoutes(routes);
                    MapView.getRouteManager().setActiveRouteIndex(0);
                    MapView.setSelection(route);

                    // The nearest point is recomputed on the new route so the tip information
                    // refers to its segments.
                    NearestLocationDeterminationResult newNearestLocation = determineNearestLocationOnRoute(snapRoute, mapCurrentPosition);
                    ru.pellatec.system.Location nearestLocationAfterUpdating = newNearestLocation.getNearestLocation();
                    nearestSegmentIndex = newNearestLocation.getNearestSegmentIndex();
                    actualizeListenersNextTipInfo(nearestSegmentIndex, nearestLocationAfterUpdating, false);
                }
            } else if (distance < FIRST_RING_RADIUS){
                currentPosition[0] = nearestRouteLocation.x() - WorldOffset.x();
                currentPosition[1] = nearestRouteLocation.y() - WorldOffset.y();
                double[] nearestRouteLocationGeo = EPSGConverter.epsg3395To4326(nearestRouteLocation.x(), nearestRouteLocation.y());
                location.setLatitude(nearestRouteLocationGeo[0]);
                location.setLongitude(nearestRouteLocationGeo[1]);
                // snap the drawn marker to the route only when it is close enough
                if (distance <= Math.max(location.getAccuracy(), MAGNETIC_RADIUS)) {
                    drawableLocation = location;
                    isDrawnToRoute = true;
                }
                // to draw remaining way list
                actualizeListenersNextTipInfo(nearestSegmentIndex, nearestRouteLocation, false);
                isUserOnRoute = true;
            } else {
                // update route
                actualizeListenersNextTipInfo(-1, null, true);
            }
            // Recorded for every snapped fix, including the new-route case.
            nearestRouteIndex = nearestSegmentIndex;
        }
        // Either the raw or the snapped projected position, depending on the branch above.
        epsg3395Positions = currentPosition;
        int projectedPositionX = (int) currentPosition[0];
        int projectedPositionY = (int) currentPosition[1];
        // Positions outside the reachable viewport leave the view unchanged and, while following,
        // report that the position was not found.
        if (viewPort.isPositionReachable(projectedPositionX, projectedPositionY)) {
            viewPortModifier.modifyViewPort(viewPort, projectedPositionX, projectedPositionY);
        } else {
            if (getMode() != Mode.NONE) notifyThatUserPositionNotFound();
        }
        // The marker moves with the fix even when the view stays.
        RenderControl.invalidate();
    }

    /**
     * Passing needUpdateRoute = true skips the tip search and sends a null tip with zero distance.
     * Otherwise it picks the first tip, in list order, whose node index is past the nearest
     * segment: with segment 3 and tips at nodes 2, 5 and 9, the tip at node 5 is chosen. The
     * distance to it is measured on EPSG:4326 points. If no tip qualifies, listeners receive null
     * and 0. Callers reach this only with snapRoute set.
     */
    private void actualizeListenersNextTipInfo(Integer nearestSegmentIndex, ru.pellatec.system.Location
            nearestLocationAfterUpdating, boolean needUpdateRoute) {
        double distance = 0.0D;
        List<Tip> tips = snapRoute.getTips();
        Tip nextTip = null;
        List<ru.pellatec.system.Location> nodes;
        if (needUpdateRoute) {
            actualizeListeners(null, 0, needUpdateRoute);
            return;
        }
        nodes = snapRoute.getNodes();
        for (Tip tip : tips) {
            // nearestSegmentIndex is unboxed here, so this path needs a non-null index.
            if (tip.getNodeIndex() > nearestSegmentIndex) {
                // переводим текущие координаты из внутренней проекции в EPSG:4326
                double[] lonLatCurrentPosition = EPSGConverter.epsg3395To4326(nearestLocationAfterUpdating.x(), nearestLocationAfterUpdating.y());
                android.location.Location currentLocation = new android.location.Location("");
                currentLocation.setLatitude(lonLatCurrentPosition[0]);
                currentLocation.setLongitude(lonLatCurrentPosition[1]);
                // переводим координаты ближайшей Tip из внутренней проекции в EPSG:4326
                ru.pellatec.system.Location nearestTipLocation = nodes.get(tip.getNodeIndex());
                double[] lonLatNearestTipPosition =
                        EPSGConverter.epsg3395To4326(nearestTipLocation.x(), nearestTipLocation.y());
                android.location.Location nearestTipLocationEpsg4326 = new android.location.Location("");
                nearestTipLocationEpsg4326.setLatitude(lonLatNearestTipPosition[0]);
                nearestTipLocationEpsg4326.setLongitude(lonLatNearestTipPosition[1]);
                // дистанция до ближайшей Tip
                distance = LocationToolKit.distanceBetween(currentLocation, nearestTipLocationEpsg4326);
                nextTip = tip;
                break;
            }
        }
        actualizeListeners(nextTip, distance, needUpdateRoute);
    }

    private void actualizeListeners(Tip nextTip, double distance, boolean needUpdateRoute) {
        for (UserLocationFollowerListener listener: listeners) {
            listener.actualizeNextTip(nextTip, distance, needUpdateRoute);
        }
    }

    private void notifyThatUserPositionNotFound() {
        for (UserLocationFollowerListener listener: listeners) {
            listener.onCurrentUserPositionNotFound();
        }
    }

    /**
     * Provider availability and status changes are ignored; only fixes matter here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public Integer getNearestRouteIndex() {
        return nearestRouteIndex;
    }

    /**
     * True once any fix has arrived, including one replayed from an earlier session of following.
     */
    public boolean isUserLocationAvailable() {
        return currentBestLocation != null;
    }
}
