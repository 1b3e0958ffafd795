package ru.pellatec.view.impl.render;

/**
 * World coordinates to pixels of the rendered image: image = (world + translate) * scale.
 */
public final class WorldTransformation {
    private static final MatrixEx matrix = new MatrixEx();
    private static final MatrixEx inverse = new MatrixEx();

    private WorldTransformation() {
    }

    public static synchronized void initialize(float scaleX, float scaleY, float translateX, float translateY) {
        matrix.setTranslate(translateX, translateY);
        matrix.postScale(scaleX, scaleY);
        matrix.invert(inverse);
    }

    public static MatrixEx matrix() {
        return matrix;
    }

    public static MatrixEx inverse() {
        return inverse;
    }

    /**
     * The value compared with the scale denominators of the style: the viewport height in world
     * units, unchanged.
     */
    public static float heightToVisibleHeight(float viewPortHeight) {
        return viewPortHeight;
    }
}
