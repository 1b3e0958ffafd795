package ru.pellatec.view.impl.render;

/**
 * Allocates the images the map is rendered into. The regular factory allocates screen-size
 * images, which allow the view to be rotated.
 */
public class BitmapFactory {
    public static final BitmapFactory instance = new BitmapFactory();

    public RenderedBitmap createBitmap(int width, int height) {
        return new RenderedBitmap(width, height);
    }

    public boolean isRegualarFactory() {
        return true;
    }
}
