/*
 * Told of each finished rendering iteration and of complete rendering.
 */
package ru.pellatec.view.impl.render;

public interface MapRendererListener {
    void onMapCompleteRenderingIterationDone();

    void onMapCompleteRenderingDone();
}
