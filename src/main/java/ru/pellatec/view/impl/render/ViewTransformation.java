package ru.pellatec.view.impl.render;

/**
 * Rendered image to screen: the image is turned about its centre by the angle that the accepted
 * rotation sources (2 compass, 4 GPS) report.
 */
public final class ViewTransformation {
    public static final int COMPASS_SOURCE = 2;
    public static final int GPS_SOURCE = 4;
    /**
     * Changes smaller than this, in degrees, are not applied.
     */
    private static final float ANGLE_THRESHOLD = 1f;

    private static final MatrixEx matrix = new MatrixEx();
    private static final MatrixEx inverse = new MatrixEx();
    private static int acceptedSources;
    private static float angle;

    private ViewTransformation() {
    }

    public static synchronized void initialize(RenderedBitmap image) {
        matrix.setRotate(angle, image.width() / 2f, image.height() / 2f);
        matrix.invert(inverse);
    }

    public static MatrixEx matrix() {
        return matrix;
    }

    /**
     * A screen point in pixels of the unrotated image.
     */
    public static synchronized float[] invertPoint(float screenX, float screenY) {
        return inverse.map(screenX, screenY);
    }

    /**
     * A screen vector in pixels of the unrotated image.
     */
    public static synchronized float[] invertDistance(float dx, float dy) {
        float[] vector = {dx, dy};
        inverse.mapVectors(vector);
        return vector;
    }

    public static void rotateAngle(float degrees, int source) {
        synchronized (ViewTransformation.class) {
            if (!isAcceptSource(source) || Math.abs(degrees - angle) < ANGLE_THRESHOLD) {
                return;
            }
            angle = degrees;
        }
        RenderControl.invalidate();
    }

    public static synchronized boolean isAcceptSource(int source) {
        return (acceptedSources & source) != 0;
    }

    /**
     * Switches a rotation source on or off. With no source left the view is not rotated.
     */
    public static void setAcceptSource(int source, boolean accept) {
        synchronized (ViewTransformation.class) {
            if (accept) {
                acceptedSources |= source;
            } else {
                acceptedSources &= ~source;
            }
            if (acceptedSources == 0) {
                angle = 0;
            }
        }
        RenderControl.invalidate();
    }

    public static synchronized float getAngle() {
        return angle;
    }
}
