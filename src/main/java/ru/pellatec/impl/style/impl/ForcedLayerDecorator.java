package ru.pellatec.impl.style.impl;

/**
 * Decorator named "forced" in the style. What it adds to the default drawing is not known, so it
 * draws as the default decorator does.
 */
public class ForcedLayerDecorator extends DefaultDecorator {
}
