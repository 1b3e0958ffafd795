/*
 * Draws a route onto a map canvas: start and finish pin bitmaps, a solid outlined line for
 * transport legs and a dotted line for walking legs. Every location is shifted by WorldOffset and
 * then mapped to screen space by the caller's MatrixEx. Line width follows the viewport height,
 * clamped to the height limits. Each instance configures its paints once and reuses them on every
 * render.
 */
package ru.pellatec.system;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.List;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.motorcarroute.DottedLineDrawer;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.render.MatrixEx;

public class RouteDrawToolkit {

    private static final int MIN_HEIGHT_LIMIT = 12;
    private static final int MAX_HEIGHT_LIMIT = 3500;
    private static final int MIN_ROUTE_WIDTH = 10;
    private static final int MAX_ROUTE_WIDTH = 25;
    private static final int ROUTE_PATH_STROKE_WIDTH = 5;

    private static final int PIN_WIDTH_DP = 20;
    private static final int PIN_HEIGHT_DP = 23;

    /**
     * Shared by all instances and loaded once by the static initializer. The application context
     * from Mobile4geo must therefore be available when this class is first used.
     */
    private static Bitmap startPin;
    private static Bitmap finishPin;

    /**
     * Blue paint for the transport line; its stroke width is set on every render.
     */
    private final Paint pathPaint      = new Paint();
    /**
     * White outline drawn under pathPaint and 5 units wider, so about 2.5 units show on each side.
     */
    private final Paint pathStrokePaint = new Paint();
    /**
     * Filled gray paint for the dots of walking legs.
     */
    private final Paint walkPathPaint  = new Paint();

    private static final int MIN_DOTTED_LINE_INTERVAL = 5;
    private static final int MAX_DOTTED_LINE_INTERVAL = 20;

    static {
       loadPins();
    }

    /**
     * Decodes each pin drawable and scales it to 20 by 23 dp, converted to pixels for the current
     * display density. The scaled bitmap replaces the decoded one.
     */
    private static void loadPins() {
         Resources res = Mobile4geo.getAppContext().getResources();
         startPin = BitmapFactory.decodeResource(res, R.drawable.a_pin);
         int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RouteDrawToolkit.PIN_WIDTH_DP, res.getDisplayMetrics());
         int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RouteDrawToolkit.PIN_HEIGHT_DP, res.getDisplayMetrics());
         startPin = Bitmap.createScaledBitmap(startPin, w, h, false);
         finishPin = BitmapFactory.decodeResource(res, R.drawable.b_pin);
         finishPin = Bitmap.createScaledBitmap(finishPin, w, h, false);
    }

    public static final String TRANSPORT_ROUTE_ON_MAP_SELECTION = "ru.pellatec.impl.style.impl.RoutesDecorator.TRANSPORT_ROUTE_ON_MAP_SELECTION";

    public RouteDrawToolkit() {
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

        walkPathPaint.setStrokeWidth(0);
        walkPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        walkPathPaint.setStyle(Paint.Style.FILL);
        walkPathPaint.setColor(Color.parseColor("#808080"));
    }

    /**
     * A pin is drawn only for an end point that is specified. It is centered horizontally with the
     * bitmap's bottom edge on the mapped point, at alpha 200 out of 255.
     */
    public void renderEndPoints(final EndPoint start, final EndPoint end, final Canvas canvas, final MatrixEx matrix) {
        if (start.isSpecified()) {
            final Location startLoc = new Location(0, 0);
            start.getLocationEPSG3395(startLoc);
            float[] startPointCrd = matrix.map((float)startLoc.x() - WorldOffset.x(), (float)startLoc.y() - WorldOffset.y());
            final Paint startPaint = new Paint();
            startPaint.setAlpha(200);
            canvas.drawBitmap(startPin, startPointCrd[0] - startPin.getWidth() / 2, startPointCrd[1] - startPin.getHeight(), startPaint);
        }

        if (end.isSpecified()) {
            final Location endLoc = new Location(0, 0);
            end.getLocationEPSG3395(endLoc);
            float[] endPointCrd = matrix.map((float)endLoc.x() - WorldOffset.x(), (float)endLoc.y() - WorldOffset.y());
            final Paint endPaint = new Paint();
            endPaint.setAlpha(200);
            canvas.drawBitmap(finishPin, endPointCrd[0] - finishPin.getWidth() / 2, endPointCrd[1] - finishPin.getHeight(), endPaint);
        }
    }

    public void renderTransportPath(final List<Location> locations, final Canvas canvas, final MatrixEx matrix) {
        final float height = MapView.getViewPort().getHeight();
        // The height is clamped to [12, 3500] so that the width ratio stays within 0..1.
        final float limitedHeight = height > MAX_HEIGHT_LIMIT ? MAX_HEIGHT_LIMIT : height;
        final float minmaxedHeight = limitedHeight < MIN_HEIGHT_LIMIT ? MIN_HEIGHT_LIMIT : limitedHeight;
        // Interpolates linearly from 25 at the minimum height down to 10 at the maximum. A height
        // of 1756 gives 10 + (1 - 1744/3488) * 15 = 17.5.
        final float width = MIN_ROUTE_WIDTH + (1-(minmaxedHeight-MIN_HEIGHT_LIMIT)/(MAX_HEIGHT_LIMIT-MIN_HEIGHT_LIMIT)) * (MAX_ROUTE_WIDTH - MIN_ROUTE_WIDTH);

        pathPaint.setStrokeWidth(width);
        pathStrokePaint.setStrokeWidth(width + ROUTE_PATH_STROKE_WIDTH);

        final Path pathToRender = new Path();
        for (final Location location : locations) {
            float[] crd = {(float)location.x() - WorldOffset.x(), (float)location.y() - WorldOffset.y()};
            matrix.mapPoints(crd);
            final Point point = new Point((int) crd[0],  (int) crd[1]);
            final int index = locations.indexOf(location);
            // The first location starts the path and each later one adds a straight segment.
            // Coordinates are truncated to whole pixels.
            if (index == 0) {
                pathToRender.moveTo(point.x, point.y);
            } else {
                pathToRender.lineTo(point.x, point.y);
            }
        }
        // The outline is drawn first and the narrower blue line on top of it.
        canvas.drawPath(pathToRender, pathStrokePaint);
        canvas.drawPath(pathToRender, pathPaint);
    }

    public void renderWalkPath(final List<Location> locations, final Canvas canvas, final MatrixEx matrix) {
        final float height = MapView.getViewPort().getHeight();
        final float limitedHeight = height > MAX_HEIGHT_LIMIT ? MAX_HEIGHT_LIMIT : height;
        final float minmaxedHeight = limitedHeight < MIN_HEIGHT_LIMIT ? MIN_HEIGHT_LIMIT : limitedHeight;
        // Uses the same clamped interpolation as renderTransportPath, but the growth term is kept
        // separately because it also sets the dot spacing.
        final float widthGrowth = (1-(minmaxedHeight-MIN_HEIGHT_LIMIT)/(MAX_HEIGHT_LIMIT-MIN_HEIGHT_LIMIT)) * (MAX_ROUTE_WIDTH - MIN_ROUTE_WIDTH);
        final float width = MIN_ROUTE_WIDTH + widthGrowth;

        // Spacing runs from 20 at the minimum height (growth 15) down to 5 at the maximum (growth
        // 0).
        final float dottedLineInterval = widthGrowth + ROUTE_PATH_STROKE_WIDTH;

        // Each consecutive pair of locations becomes its own dotted segment, so fewer than two
        // locations draw nothing.
        for (int point = 0; point < locations.size() - 1; point ++){

            final Location startLocation = locations.get(point);
            final Location finishLocation = locations.get(point + 1);

            PointF mapCoordsStartPoint = matrix.map(transferToMapViewCoordinates(startLocation));
            PointF mapCoordsFinishPoint = matrix.map(transferToMapViewCoordinates(finishLocation));

            // Passes half the line width for the dots, for example 12.5 at the minimum height,
            // where the width is 25.
            DottedLineDrawer.drawDottedLine(mapCoordsStartPoint, mapCoordsFinishPoint, width / 2, dottedLineInterval, canvas, walkPathPaint, matrix);
        }
    }

    /**
     * Shifts a location by WorldOffset into the float coordinates that the matrix maps.
     */
    private PointF transferToMapViewCoordinates(final Location location){

        return new PointF((float) (location.x() - WorldOffset.x()), (float) (location.y() - WorldOffset.y()));
    }
}
