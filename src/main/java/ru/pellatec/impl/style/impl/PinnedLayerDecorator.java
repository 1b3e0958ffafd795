package ru.pellatec.impl.style.impl;

/**
 * Decorator of layers whose objects carry pins ("pinner" or pinnedLayer in the style). The pins
 * themselves are drawn by PinManager, so the geometries are drawn as the default decorator does.
 */
public class PinnedLayerDecorator extends DefaultDecorator {
}
