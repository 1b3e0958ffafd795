package ru.pellatec.view.impl.selection;

import ru.pellatec.system.GeometryToolkit;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;

/**
 * Highlights a selection on the map, when its layers allow it.
 */
public final class SelectionHighlighter {

    private SelectionHighlighter() {
    }

    /**
     * A selection that carries a payload (a route) is highlighted as it is; otherwise its
     * geometries are, if every one of them may be highlighted, else the highlight is removed.
     */
    public static void highlight(SelectionState state) {
        MapSelection selection = state.getMapSelection();
        if (selection != null && selection.getExtra() != null) {
            MapView.setSelection(selection);
        } else if (GeometryToolkit.canBeHighlighted(state.getSelectedGeometries())) {
            MapView.setSelection(state);
        } else {
            unhighlight();
        }
    }

    public static void unhighlight() {
        MapView.unsetSelection();
    }
}
