package ru.pellatec.view.impl.gestures;

/**
 * Told about each gesture that GesturesHandler applies to the viewport.
 */
public interface GesturesHandlerListener {
    void onFling();

    void onScroll();

    void onZoom();

    void onZoomStarted();

    void onZoomEnded();
}
