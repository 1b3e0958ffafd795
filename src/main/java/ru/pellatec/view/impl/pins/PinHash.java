package ru.pellatec.view.impl.pins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The organizations' pins in map coordinates, each in the group of its branches.
 */
public abstract class PinHash {

    private final Map<Long, Pin> pinsByOrganization = new LinkedHashMap<>();
    private final Map<Pin, List<Pin>> groupsByPin = new HashMap<>();
    private final Map<Long, List<Pin>> groupsById = new HashMap<>();

    /**
     * A null group id puts the pin in a group of its own.
     */
    protected void add(Pin pin, Long groupId) {
        List<Pin> group = groupId == null ? null : groupsById.get(groupId);
        if (group == null) {
            group = new ArrayList<>(1);
            if (groupId != null) {
                groupsById.put(groupId, group);
            }
        }

        group.add(pin);
        groupsByPin.put(pin, group);
        pinsByOrganization.put(pin.getOrganizationId(), pin);
    }

    /**
     * Every pin, in the order they were added.
     */
    public List<Pin> getPins() {
        return new ArrayList<>(pinsByOrganization.values());
    }

    /**
     * Null for an organization without a pin.
     */
    public Pin get(Long organizationId) {
        return pinsByOrganization.get(organizationId);
    }

    /**
     * The pins of the pin's branches, the pin itself included.
     */
    public Iterable<Pin> groupOf(Pin pin) {
        List<Pin> group = groupsByPin.get(pin);
        return group == null ? Collections.singletonList(pin) : Collections.unmodifiableList(group);
    }
}
