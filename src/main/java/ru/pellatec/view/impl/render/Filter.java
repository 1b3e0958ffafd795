package ru.pellatec.view.impl.render;

/**
 * Smooths a series of values.
 */
public interface Filter {
    /**
     * @return true when a new filtered value is ready
     */
    boolean filter(float value);

    float filtered();
}
