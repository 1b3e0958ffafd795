package ru.pellatec.view;

/**
 * Size of the map surface in pixels, shared by the view, the viewport and the gestures handler.
 */
public class MapData {
    private volatile int width;
    private volatile int height;

    public MapData(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
