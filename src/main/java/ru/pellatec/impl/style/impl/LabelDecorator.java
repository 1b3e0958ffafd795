/*
 * Picks the text size from the view height: below 1000 huge, below 4000 medium, otherwise small.
 * For example, a height of 2500 gives the medium size.
 */
package ru.pellatec.impl.style.impl;

/**
 * Labels whose text grows as the view zooms in.
 */
public class LabelDecorator extends AbstractTextLayerDecorator {
    private static final float HUGE_TEXT_MAX_HEIGHT = 1000f;
    private static final float MEDIUM_TEXT_MAX_HEIGHT = 4000f;

    @Override
    protected float getCorrectTextSizeBy(float viewHeight) {
        if (viewHeight < HUGE_TEXT_MAX_HEIGHT) {
            return HUGE_TEXT_SIZE;
        } else if (viewHeight < MEDIUM_TEXT_MAX_HEIGHT) {
            return MEDIUM_TEXT_SIZE;
        }
        return SMALL_TEXT_SIZE;
    }
}
