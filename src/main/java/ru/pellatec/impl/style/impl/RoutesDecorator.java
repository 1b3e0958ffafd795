/*
 * Draws the route held in a MapSelection's extra object onto the map canvas. render picks a
 * drawing mode from the extra's type. A TransportRoute is drawn as its layer geometries, with
 * straight connectors between consecutive paths. A MotorcarRoute is drawn as a bordered polyline
 * sized by viewport height, with dotted connectors and A/B pins at its ends. A RoutingAnswer draws
 * itself. The pin bitmaps are static and built once when the class loads, while the paints and
 * PathMeasure belong to the instance and are reused by each call. Each call of render ends by
 * marking the layers rendering state as rendered.
 */
package ru.pellatec.impl.style.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.impl.style.LayerDecoratorPaintingData;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.motorcarroute.DottedLineDrawer;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.route.TransportRoute;
import ru.pellatec.route.TransportRoutePath;
import ru.pellatec.spatial.geometry.Geometry;
import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.render.MatrixEx;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.render.layer.LayersRenderingState;

/**
 * Responsible for drawing all route's point on map.
 * It decorates extra data of MapSelection.
 */
public final class RoutesDecorator extends AbstractLayerDecorator {

    /**
     * shouldRender draws a TransportRoute extra only when the selection carries exactly this name;
     * any other name suppresses the drawing.
     */
    public static final String TRANSPORT_ROUTE_ON_MAP_SELECTION = "ru.pellatec.impl.style.impl.RoutesDecorator.TRANSPORT_ROUTE_ON_MAP_SELECTION";

    /**
     * Width in screen pixels; getProtrusionFromGeometryEnvelope converts it to world units, and
     * setUpPaintBy uses that result as the transport route stroke width.
     */
    private static final float ROUTE_WIDTH = 5f;
    private static final int PIN_WIDTH_DP = 20;
    private static final int PIN_HEIGHT_DP = 23;

    private final PathMeasure pathMeasure = new PathMeasure();

    private final Paint paint = new Paint();

    /**
     * Shared by all instances and assigned only in the static initializer below, already scaled to
     * the pin size in pixels.
     */
    private static Bitmap startPin;
    private static Bitmap finishPin;

    //Variables for MotorcarRoute rendering
    private static final int MIN_ROUTE_WIDTH = 10;
    /**
     * renderRoutePath interpolates the route width between MIN_ROUTE_WIDTH and this value and
     * applies it to the paint without a density conversion.
     */
    private static final int MAX_ROUTE_WIDTH = 25;
    /**
     * Added to the route width for the white border paint, which therefore shows 4 pixels on each
     * side of the blue line.
     */
    private static final int ROUTE_PATH_STROKE_WIDTH = 8;
    private final Paint pathPaint = new Paint();
    private final Paint pathStrokePaint = new Paint(); // Borders

    /**
     * The viewport height is clamped into this range before it is turned into a 0..1 factor for
     * width and dot spacing.
     */
    private static final int MAX_HEIGHT_LIMIT = 3500;
    private static final int MIN_HEIGHT_LIMIT = 12;
    private static final int MIN_DOTTED_LINE_INTERVAL = 5;
    private static final int MAX_DOTTED_LINE_INTERVAL = 20;
    private final Paint walkPathPaint = new Paint();

    static {
        Resources r = Mobile4geo.getAppContext().getResources();
        // Converts dp to pixels for the display density; the int cast truncates any fraction.
        int pinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PIN_WIDTH_DP, r.getDisplayMetrics());
        int pinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PIN_HEIGHT_DP, r.getDisplayMetrics());

        startPin = BitmapFactory.decodeResource(r, R.drawable.a_pin);
        startPin = Bitmap.createScaledBitmap(startPin, pinWidth, pinHeight, false);
        finishPin = BitmapFactory.decodeResource(r, R.drawable.b_pin);
        finishPin = Bitmap.createScaledBitmap(finishPin, pinWidth, pinHeight, false);
    }

    public RoutesDecorator() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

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

        // Fill paint handed to DottedLineDrawer for the connectors between route ends and
        // endpoints.
        walkPathPaint.setStrokeWidth(0);
        walkPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        walkPathPaint.setStyle(Paint.Style.FILL);
        walkPathPaint.setColor(Color.parseColor("#808080"));
    }

    @Override
    public float getProtrusionFromGeometryEnvelope(final StyledLayer layer, final Geometry forGeometry) {
        // Maps the fixed pixel width through the inverse world transformation, giving world units
        // at the current zoom; neither argument is used, so setUpPaintBy can pass null.
        return WorldTransformation.inverse().mapRadius(ROUTE_WIDTH);
    }

    @Override
    public void render(final LayerDecoratorPaintingData decoratorPaintingData) {
        LayersRenderingState layersRenderingState = decoratorPaintingData.getLayerRenderingState();
        MapSelection mapSelection = decoratorPaintingData.getMapSelection();
        Object extra = mapSelection.getExtra();
        if (extra instanceof TransportRoute) {
            // Even a TransportRoute extra is drawn only under the expected selection name; the
            // state is still marked rendered so rendering is not left pending.
            if (!shouldRender(mapSelection, layersRenderingState)) {
                layersRenderingState.markAsRendered();
                return;
            }

            List<TransportRoutePath> paths = ((TransportRoute) extra).getPaths();
            StyledLayer layer = decoratorPaintingData.getLayer();

            // getPathsFrom keeps only geometries whose inner ids are in the inherited
            // geometriesInnerIds, so this gathering for the dirty rects has to run before the
            // loop.
            gatherGeometries(layer, decoratorPaintingData.getDirtyRects(), layersRenderingState);
            setUpPaintBy(layer);

            for (TransportRoutePath path : paths) {
                render(path, decoratorPaintingData);
            }
        } else if (extra instanceof MotorcarRoute && !MapView.getUserLocationFollower().isFollowingMode()) {
            // nothing is drawn here while following mode is active
            MotorcarRoute motorcarRoute = (MotorcarRoute) extra;
            Canvas canvas = decoratorPaintingData.getCanvas();
            // The canvas matrix is saved and cleared because renderRoutePath and renderEndPoints
            // map points themselves through the world matrix; it is restored after both calls.
            Matrix matrix = canvas.getMatrix();
            canvas.setMatrix(null);
            renderRoutePath(motorcarRoute, decoratorPaintingData.getCanvas(), WorldTransformation.matrix());
            // Drawn after the route path so the pins sit on top of the line.
            renderEndPoints(motorcarRoute.getStart(), motorcarRoute.getFinish(), decoratorPaintingData.getCanvas(), WorldTransformation.matrix());
            canvas.setMatrix(matrix);
        } else if (extra instanceof RoutingAnswer) {
            Canvas canvas = decoratorPaintingData.getCanvas();
            // As in the motorcar branch, the answer maps its points by WorldTransformation.matrix(),
            // so the canvas matrix is cleared meanwhile.
            Matrix matrix = canvas.getMatrix();
            canvas.setMatrix(null);
            ((RoutingAnswer) extra).draw(canvas, WorldTransformation.matrix());
            canvas.setMatrix(matrix);
        }
        // Reached by every branch, including an unmatched extra; only the rejected TransportRoute
        // returns earlier after marking.
        layersRenderingState.markAsRendered();
    }

    @Override
    public Paint.Cap getPaintStrokeCap() {
        return Paint.Cap.ROUND;
    }

    private boolean shouldRender(final MapSelection mapSelection, final LayersRenderingState layersRenderingState) {
        // Both the blank check and the name comparison must pass, or nothing is drawn.
        if (mapSelection.isEmpty() || StringUtils.isBlank(mapSelection.getName()) || !mapSelection.getName().equals(TRANSPORT_ROUTE_ON_MAP_SELECTION)) {
            return false;
        }
        if (mapSelection.getExtra() == null || !(mapSelection.getExtra() instanceof TransportRoute)) {
            // Logged under the "4geo" tag; the caller then marks the state rendered without
            // drawing.
            Log.e("4geo", this.getClass() + ": extra data of received MapSelection is invalid");
            return false;
        }
        return true;
    }

    private void setUpPaintBy(final StyledLayer layer) {
        // Only the RGB channels of the layer fill color are used; alpha is forced to fully opaque.
        paint.setARGB(255, Color.red(layer.getFillColor()), Color.green(layer.getFillColor()), Color.blue(layer.getFillColor()));
        // The width is in world units, matching these paths, which are drawn under the canvas's
        // own matrix rather than a cleared one.
        paint.setStrokeWidth(getProtrusionFromGeometryEnvelope(layer, null));
    }

    private void render(final TransportRoutePath path, final LayerDecoratorPaintingData decoratorPaintingData) {
        if (path.getGeometriesIds().size() == 0) {
            return;
        }
        List<ru.pellatec.stream.Path> paths = getPathsFrom(path, decoratorPaintingData.getLayer());
        if (paths.size() == 0) {
            return;
        }

        Canvas canvas = decoratorPaintingData.getCanvas();
        // The first path is drawn alone; each later path is joined to its predecessor by a
        // straight line, so three visible paths get two connectors.
        canvas.drawPath(paths.get(0).androidPath(), paint);

        for (int i = 1; i < paths.size(); ++i) {
            ru.pellatec.stream.Path previousPath = paths.get(i - 1);
            ru.pellatec.stream.Path currentPath = paths.get(i);
            drawLineBetween(previousPath, currentPath, canvas);
            canvas.drawPath(currentPath.androidPath(), paint);
        }
    }

    /**
     * Each pin is anchored bottom-centre on its point: at screen point (100, 200), a 40x46 pixel
     * pin is drawn from (80, 154). Unspecified endpoints get no pin, and alpha 200 makes the pins
     * slightly translucent.
     */
    private void renderEndPoints(final EndPoint start, final EndPoint finish, final Canvas canvas, final MatrixEx matrix) {
        if (start.isSpecified()) {
            Location mapCoords = new Location(0d, 0d);
            start.getLocationEPSG3395(mapCoords);
            // WorldOffset is subtracted before the matrix maps world coordinates to the screen,
            // the same convention renderRoutePath follows.
            float[] screenCoords = matrix.map((float) mapCoords.x() - WorldOffset.x(), (float) mapCoords.y() - WorldOffset.y());

            Paint paint = new Paint();
            paint.setAlpha(200);
            canvas.drawBitmap(startPin, screenCoords[0] - (startPin.getWidth() / 2), screenCoords[1] - startPin.getHeight(), paint);
        }

        if (finish.isSpecified()) {
            Location mapCoords = new Location(0d, 0d);
            finish.getLocationEPSG3395(mapCoords);
            float[] screenCoords = matrix.map((float) mapCoords.x() - WorldOffset.x(), (float) mapCoords.y() - WorldOffset.y());

            Paint paint = new Paint();
            paint.setAlpha(200);
            canvas.drawBitmap(finishPin, screenCoords[0] - (finishPin.getWidth() / 2), screenCoords[1] - finishPin.getHeight(), paint);
        }
    }

    private void renderRoutePath(final MotorcarRoute motorcar, final Canvas canvas, final MatrixEx matrix) {
        // Example: height 1756 is inside the clamp and becomes 1744 after subtracting 12, so the
        // factor is 1 - 1744/3488 = 0.5. The dot interval is then 5 + 0.5 * 15 = 12.5 and the
        // width 17.5, or 25.5 with the border; at 3500 or more the width is 10, at 12 or less it
        // is 25.
        float viewHeightM = MapView.getViewPort().getHeight();
        if (viewHeightM > MAX_HEIGHT_LIMIT) {
            viewHeightM = MAX_HEIGHT_LIMIT;
        }
        if (viewHeightM < MIN_HEIGHT_LIMIT) {
            viewHeightM = MIN_HEIGHT_LIMIT;
        }
        viewHeightM -= MIN_HEIGHT_LIMIT;
        float heightFactor = 1 - (viewHeightM / (MAX_HEIGHT_LIMIT - MIN_HEIGHT_LIMIT));
        float dottedLineIntervalDp = MIN_DOTTED_LINE_INTERVAL + heightFactor * (MAX_DOTTED_LINE_INTERVAL - MIN_DOTTED_LINE_INTERVAL);
        float routePathWidthDp = MIN_ROUTE_WIDTH + heightFactor * (MAX_ROUTE_WIDTH - MIN_ROUTE_WIDTH);

        pathPaint.setStrokeWidth(routePathWidthDp);
        pathStrokePaint.setStrokeWidth(routePathWidthDp + ROUTE_PATH_STROKE_WIDTH);

        List<Location> motorcarPoints = motorcar.getNodes();
        int nodesCount = motorcarPoints.size();

        EndPoint start = motorcar.getStart();
        EndPoint finish = motorcar.getFinish();

        Location startMapCoord = new Location();
        // If either endpoint has no location, the method returns and nothing is drawn, although
        // the paint widths above are already updated.
        if (!start.getLocationEPSG3395(startMapCoord)) {
            return;
        }

        Location finishMapCoord = new Location();
        if (!finish.getLocationEPSG3395(finishMapCoord)) {
            return;
        }

        float[] startPointScreenCoord = {(float) startMapCoord.x() - WorldOffset.x(), (float) startMapCoord.y() - WorldOffset.y()};
        matrix.mapPoints(startPointScreenCoord);

        // Uses nodes 1 and nodesCount - 2 rather than the first and last nodes, so the route needs
        // at least two nodes for these lookups.
        float[] firstPointScreenCoord = {(float) motorcarPoints.get(1).x() - WorldOffset.x(), (float) (motorcarPoints.get(1).y() - WorldOffset.y())};
        matrix.mapPoints(firstPointScreenCoord);

        float[] lastPointScreenCoord = {(float) motorcarPoints.get(nodesCount - 2).x() - WorldOffset.x(), (float) motorcarPoints.get(nodesCount - 2).y() - WorldOffset.y()};
        matrix.mapPoints(lastPointScreenCoord);

        float[] endPointScreenCoord = {(float) finishMapCoord.x() - WorldOffset.x(), (float) finishMapCoord.y() - WorldOffset.y()};
        matrix.mapPoints(endPointScreenCoord);

        Path pathFromMotorcarPoints = new Path();
        // The solid line covers only nodes 1 to nodesCount - 2; the gaps to start and finish are
        // filled by the dotted lines below.
        for (int i = 1; i < nodesCount - 1; i++) {
            Location p = motorcarPoints.get(i);

            float[] screenCoords = {(float) p.x() - WorldOffset.x(), (float) p.y() - WorldOffset.y()};
            matrix.mapPoints(screenCoords);

            // Screen coordinates are truncated to whole pixels through Point before they are added
            // to the path.
            Point point = new Point((int) screenCoords[0], (int) screenCoords[1]);
            if (i == 1) {
                pathFromMotorcarPoints.moveTo(point.x, point.y);
            } else {
                pathFromMotorcarPoints.lineTo(point.x, point.y);
            }
        }

        // The wider white border is drawn first and the blue line over it, leaving a white rim.
        canvas.drawPath(pathFromMotorcarPoints, pathStrokePaint);
        canvas.drawPath(pathFromMotorcarPoints, pathPaint);
        PointF startPoint = new PointF(startPointScreenCoord[0], startPointScreenCoord[1]);
        PointF firstPoint = new PointF(firstPointScreenCoord[0], firstPointScreenCoord[1]);
        // Dots have half the route width as their radius, so their size follows the zoom factor
        // like the line does.
        DottedLineDrawer.drawDottedLine(startPoint, firstPoint, routePathWidthDp / 2f, dottedLineIntervalDp, canvas, walkPathPaint, matrix);
        PointF lastPoint = new PointF(lastPointScreenCoord[0], lastPointScreenCoord[1]);
        PointF endPoint = new PointF(endPointScreenCoord[0], endPointScreenCoord[1]);
        DottedLineDrawer.drawDottedLine(lastPoint, endPoint, routePathWidthDp / 2f, dottedLineIntervalDp, canvas, walkPathPaint, matrix);
    }

    private List<ru.pellatec.stream.Path> getPathsFrom(final TransportRoutePath path, final StyledLayer layer) {
        List<Long> geometryIds = path.getGeometriesIds();

        // Ids whose inner id is not in geometriesInnerIds are skipped, so the list may be shorter
        // than the ids and connectors then bridge the missing geometries.
        List<ru.pellatec.stream.Path> paths = new ArrayList<ru.pellatec.stream.Path>(geometryIds.size());

        for (Long geometryId : geometryIds) {
            long innerGeometryId = layer.getInnerGeometryIdBy(geometryId);
            if (geometriesInnerIds.contains(innerGeometryId)) {
                // reusableGeometry is refilled for each id, and the path is read from it straight
                // away.
                layer.reuse(reusableGeometry, innerGeometryId);
                paths.add(reusableGeometry.getPath());
            }
        }

        return paths;
    }

    private void drawLineBetween(final ru.pellatec.stream.Path outPath, final ru.pellatec.stream.Path inPath, final Canvas canvas) {
        // Joins the start of the later path to the end of the earlier one; a line's direction does
        // not change how it is drawn.
        float[] in = getStartOf(inPath);
        float[] out = getEndOf(outPath);
        canvas.drawLine(in[0], in[1], out[0], out[1], paint);
    }

    private float[] getEndOf(final ru.pellatec.stream.Path path) {
        // PathMeasure measures only the first contour, so this returns the end of that contour;
        // forceClosed false keeps the closing segment out of the length.
        pathMeasure.setPath(path.androidPath(), false);
        float length = pathMeasure.getLength();
        float[] res = new float[2];
        pathMeasure.getPosTan(length, res, null);
        return res;
    }

    /**
     * Shares pathMeasure with getEndOf, so drawLineBetween reads the start and stores it before
     * getEndOf resets the measure.
     */
    private float[] getStartOf(final ru.pellatec.stream.Path path) {
        pathMeasure.setPath(path.androidPath(), false);
        float[] res = new float[2];
        pathMeasure.getPosTan(0, res, null);
        return res;
    }
}
