package ru.pellatec.view.impl.pins;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins drawn as one; a pin starts in a group of its own.
 */
public class PinsGroup {
    private final List<Pin> pins = new ArrayList<Pin>(1);

    public PinsGroup(Pin pin) {
        pins.add(pin);
    }

    public List<Pin> getPins() {
        return pins;
    }

    /**
     * The name of the group's first pin.
     */
    public String getName(int preferredMaxLength) {
        return pins.get(0).getName(preferredMaxLength);
    }
}
