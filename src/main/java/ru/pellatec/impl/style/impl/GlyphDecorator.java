package ru.pellatec.impl.style.impl;

/**
 * Short labels, such as house numbers, drawn small at every zoom.
 */
public class GlyphDecorator extends AbstractTextLayerDecorator {

    @Override
    protected float getCorrectTextSizeBy(float viewHeight) {
        return SMALL_TEXT_SIZE;
    }
}
