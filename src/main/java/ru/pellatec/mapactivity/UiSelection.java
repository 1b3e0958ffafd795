/*
 * Snapshot kept on the back stack of MapControlsState: a new SelectionState is filled field by
 * field on entry and again on every read, so reassigning fields of the caller's object or of a
 * returned copy leaves the stored one unchanged.
 */
package ru.pellatec.mapactivity;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.view.impl.selection.SelectionState;

/**
 * A selection as the map controls showed it: the selection and the card's expansion.
 */
public class UiSelection {

	private final SelectionState selectionState;
	private final MovementBehaviorController.Expansion expansion;

	public UiSelection(SelectionState selectionState, MovementBehaviorController.Expansion expansion) {
		this.selectionState = copyOf(selectionState);
		this.expansion = expansion;
	}

	public SelectionState getSelectionStateCopy() {
		return copyOf(selectionState);
	}

	public MovementBehaviorController.Expansion getExpansion() {
		return expansion;
	}

	private static SelectionState copyOf(SelectionState state) {
		SelectionState copy = new SelectionState();
		copy.setSelectedGeoobject(state.getSelectedGeoobject());
		copy.setSelectedGeometries(state.getSelectedGeometries());
		copy.setSelectedEnvelope(state.getSelectedEnvelope());
		// The base position is set only when both coordinates exist; otherwise the copy keeps what
		// a new SelectionState has.
		if (state.getBasePointX() != null && state.getBasePointY() != null)
			copy.setBasePosition(state.getBasePointX(), state.getBasePointY());
		copy.setMapSelection(state.getMapSelection());
		return copy;
	}
}
