/*
 * Supplies one shared comparator that orders styled layers by ascending z-order for drawing. The
 * class only holds that constant and cannot be instantiated.
 */
package ru.pellatec.system;

import java.util.Comparator;

import ru.pellatec.impl.style.StyledLayer;

public final class LayersToolKit {

    /**
     * Ascending zOrder, so the lowest layer is drawn first.
     */
    public static final Comparator<StyledLayer> Z_ORDER_COMPARATOR = new Comparator<StyledLayer>() {
        @Override
        public int compare(StyledLayer first, StyledLayer second) {
            // Equal z-orders give 0, so a stable sort keeps their earlier relative order.
            return first.getZOrder() < second.getZOrder() ? -1 : (first.getZOrder() == second.getZOrder() ? 0 : 1);
        }
    };

    private LayersToolKit() {
    }
}
