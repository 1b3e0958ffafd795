/*
 * Geometry helpers that adjust Android Rect objects in place: they correct a rectangle to a target
 * aspect ratio (optionally keeping its area), scale one rectangle so it covers another, and
 * shrink-and-centre a rectangle inside a width×height area. Every public Rect method wraps the
 * caller's Rect in a RectBoundable, whose setBounds writes straight back into that Rect, so the
 * results are the mutated argument rather than a return value. The arithmetic lives in the
 * Boundable abstraction. AbstractBoundable derives width, height, centre, area and moving from the
 * four edge getters plus setBounds.
 */
package ru.pellatec.view;

import android.graphics.Rect;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.sqrt;

public final class SizeToolkit {
    /**
     * Tolerance on the width/height quotient; a 1920×1080 rect against 16:9 differs by 0, so it is
     * left alone.
     */
    private static final double MAX_DISTANCE = 1E-3;

    private SizeToolkit() {
    }

    /**
     * Does nothing when the ratio is already within MAX_DISTANCE; otherwise the result can be
     * larger than the input, since one side is kept and the other recomputed.
     */
    public static void fixAspectRatio(Rect rectangle, int aspectRatioWidth, int aspectRatioHeight) {
        if (aspectRatioNeedToBeFixed(rectangle, aspectRatioWidth, aspectRatioHeight)) {
            fixBoundableAspectRatio(new RectBoundable(rectangle), aspectRatioWidth, aspectRatioHeight);
        }
    }

    public static boolean aspectRatioNeedToBeFixed(Rect rectangle, int aspectRatioWidth, int aspectRatioHeight) {
        // Both quotients are float divisions, so a zero height gives Infinity (reported as needing
        // a fix) and a 0×0 rect gives NaN, which compares false.
        return abs((float) rectangle.width() / rectangle.height() - (float) aspectRatioWidth / aspectRatioHeight) > MAX_DISTANCE;
    }

    private static void fixBoundableAspectRatio(RectBoundable boundable, int aspectRatioWidth, int aspectRatioHeight) {
        // The shorter side decides which dimension is rebuilt: a tall rect keeps its height and
        // gets a new width, a wide or square one keeps its width and gets a new height. The new
        // side is centred on the old centre.
        if (boundable.getWidth() < boundable.getHeight()) {
            // Example 100×200 with 16:9: 16*200/9/2 = 177.7, truncated to 177, and with centre x
            // 50 the rect spans −127..227 (width 354).
            int dx = (int) ((float) aspectRatioWidth * boundable.getHeight() / aspectRatioHeight / 2);
            int cx = boundable.getCenterX();
            boundable.setBounds(cx - dx, cx + dx, boundable.getMinY(), boundable.getMaxY());
        } else {
            int dy = (int) ((float) aspectRatioHeight * boundable.getWidth() / aspectRatioWidth / 2);
            int cy = boundable.getCenterY();
            boundable.setBounds(boundable.getMinX(), boundable.getMaxX(), cy - dy, cy + dy);
        }
    }

    /**
     * Same correction, but then scales so the area returns to roughly the original while the
     * centre stays put.
     */
    public static void fixAspectRatioWithoutZooming(Rect rectangle, int aspectRatioWidth, int aspectRatioHeight) {
        if (aspectRatioNeedToBeFixed(rectangle, aspectRatioWidth, aspectRatioHeight)) {
            RectBoundable boundable = new RectBoundable(rectangle);
            // Area and centre are captured before fixBoundableAspectRatio changes the bounds,
            // because both are needed afterwards.
            int area = boundable.getArea();
            int cx = boundable.getCenterX();
            int cy = boundable.getCenterY();
            fixBoundableAspectRatio(boundable, aspectRatioWidth, aspectRatioHeight);
            // sqrt of the area ratio scales both sides equally; for 100×200 → 354×200 it is
            // sqrt(20000/70800) ≈ 0.53, giving about 188×106.
            double zoomCoefficient = sqrt(abs((float)area/boundable.getArea()));
            // Multiplying raw coordinates scales about the origin, which also shifts the rect;
            // moveTo below restores the captured centre.
            boundable.setBounds(
                    (int)(zoomCoefficient * boundable.getMinX()), (int)(zoomCoefficient * boundable.getMaxX()),
                    (int)(zoomCoefficient * boundable.getMinY()), (int)(zoomCoefficient * boundable.getMaxY()));
            boundable.moveTo(cx, cy);
        }
    }

    /**
     * Resizes included, keeping its own ratio and its left/top, so that its size covers
     * includer's. Example 200×100 into 100×80: deltaX 100 ≥ deltaY 20, so height 80 and width
     * ceil(80*2) = 160. When either delta is exactly 0 no branch runs and the size is unchanged.
     */
    public static void resizeToIncludeWithKeepingAspectRatio(Rect included, Rect includer) {
        int width = included.width();
        int height = included.height();
        int deltaX = included.width() - includer.width();
        int deltaY = included.height() - includer.height();
        // A zero height makes this ratio infinite and the width computation meaningless, so
        // callers need a non-empty included rect.
        float aspectRatio = (float) included.width() / included.height();
        if (deltaX > 0 && deltaY > 0) {
            if (deltaX >= deltaY) {
                height = includer.height();
                width = (int) ceil(height * aspectRatio);
            } else {
                width = includer.width();
                height = (int) ceil(width / aspectRatio);
            }
        } else if (deltaX > 0 && deltaY < 0) {
                height = includer.height();
                width = (int) ceil(height * aspectRatio);
        } else if (deltaX < 0 && deltaY > 0) {
                width = includer.width();
                height = (int) ceil(width / aspectRatio);
        } else if (deltaX < 0 && deltaY < 0) {
                // Both deltas negative means included is smaller; the less-negative delta marks
                // the side that needs the smaller enlargement, and that side is matched exactly.
                if (deltaX >= deltaY) {
                    height = includer.height();
                    width = (int) ceil(height * aspectRatio);
                } else {
                    width = includer.width();
                    height = (int) ceil(width / aspectRatio);
                }
        }
        // Only right and bottom move; left and top stay anchored.
        included.right = included.left + width;
        included.bottom = included.top + height;
    }

    public static void center(Rect rectangle, int newWidth, int newHeight) {
        center(new RectBoundable(rectangle), newWidth, newHeight);
    }

    /**
     * First shrinks proportionally to fit newWidth, then newHeight, then places the result centred
     * on (newWidth/2, newHeight/2). Bounds are never enlarged.
     */
    public static void center(Boundable boundable, int newWidth, int newHeight) {
        int centerX = newWidth/2;
        int centerY = newHeight/2;
        // масштабирование
        if (boundable.getWidth() > newWidth) {
            // The width step keeps minX/minY and rescales height; the height check afterwards sees
            // that new height, so one pass handles both limits.
            int height = (int) ((float)boundable.getHeight() * newWidth / boundable.getWidth());
            boundable.setBounds(boundable.getMinX(), boundable.getMinX() + newWidth, boundable.getMinY(), boundable.getMinY() + height);
        }
        if (boundable.getHeight() > newHeight) {
            int width = (int) ((float)boundable.getWidth() * newHeight / boundable.getHeight());
            boundable.setBounds(boundable.getMinX(), boundable.getMinX() + width, boundable.getMinY(), boundable.getMinY() + newHeight);
        }
        // Halves use integer division, so an odd size loses one pixel: 101 wide becomes 100 after
        // centring.
        int halfWidth = boundable.getWidth()/2;
        int halfHeight = boundable.getHeight()/2;
        // сдвиг и размещение по центру
        boundable.setBounds(centerX - halfWidth, centerX + halfWidth, centerY - halfHeight, centerY + halfHeight);
    }

    private interface Boundable {
        int getMinX();
        int getMinY();
        int getMaxX();
        int getMaxY();
        void setBounds(int minX, int maxX, int minY, int maxY);

        int getWidth();
        int getHeight();
        int getCenterX();
        int getCenterY();
        int getArea();
        void moveTo(int x, int y);
    }

    /**
     * Shared derivations on top of the four edge getters and setBounds, which subclasses supply.
     */
    private abstract static class AbstractBoundable implements Boundable {

        @Override
        public int getWidth() {
            return getMaxX() - getMinX();
        }

        @Override
        public int getHeight() {
            return getMaxY() - getMinY();
        }

        @Override
        public int getCenterX() {
            return (getMinX() + getMaxX()) / 2;
        }

        @Override
        public int getCenterY() {
            return (getMinY() + getMaxY()) / 2;
        }

        @Override
        public int getArea() {
            return getWidth() * getHeight();
        }

        @Override
        public void moveTo(int x, int y) {
            // All four arguments are evaluated before setBounds runs, so each uses the same old
            // centre and the shape is preserved.
            setBounds(
                    getMinX() + x - getCenterX(),
                    getMaxX() + x - getCenterX(),
                    getMinY() + y - getCenterY(),
                    getMaxY() + y - getCenterY()
            );
        }
    }

    /**
     * Adapter over a Rect; reads and writes go directly to the wrapped object's fields, with no
     * copy.
     */
    public static class RectBoundable extends AbstractBoundable implements Boundable {
        private final Rect rect;

        public RectBoundable(Rect rect) {
            this.rect = rect;
        }

        @Override
        public void setBounds(int minX, int maxX, int minY, int maxY) {
            rect.left = minX;
            rect.right = maxX;
            rect.top = minY;
            rect.bottom = maxY;
        }

        @Override
        public int getMaxY() {
            return rect.bottom;
        }

        @Override
        public int getMinY() {
            return rect.top;
        }

        @Override
        public int getMaxX() {
            return rect.right;
        }

        @Override
        public int getMinX() {
            return rect.left;
        }
    }

}
