package ru.pellatec.view.impl.render;

/**
 * Allocates the images the map is rendered into. The factory is the regular one while the
 * compass does not turn the view.
 */
public class BitmapFactory {
    public static final BitmapFactory instance = new BitmapFactory();

    public RenderedBitmap createBitmap(int width, int height) {
        return new RenderedBitmap(width, height);
    }

    public boolean isRegularFactory() {
        return !ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE);
    }
}
