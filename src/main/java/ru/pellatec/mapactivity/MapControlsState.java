package ru.pellatec.mapactivity;

import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.view.impl.selection.SelectionState;

/**
 * The state of the map controls for the back key. Each new selection puts the one before it, with
 * the card's expansion, on a stack; back shows it again. With nothing to go back to, back closes
 * the launch menu or the card, and only then leaves the screen.
 */
public class MapControlsState {

	private final MapControlsManipulator manipulator;
	private final Deque<UiSelection> history = new ArrayDeque<>();
	private SelectionState current;
	private boolean launchMenuShown;
	private boolean active;

	public MapControlsState(MapControlsManipulator manipulator) {
		this.manipulator = manipulator;
	}

	public void actionResumed() {
		active = true;
	}

	public void tearDown() {
		active = false;
	}

	/**
	 * A new intent starts a new history.
	 */
	public void wakeUp(Intent intent) {
		history.clear();
		current = null;
		launchMenuShown = false;
	}

	public void updateSelectionHistoryBy(SelectionState selectionState) {
		if (current != null) history.push(new UiSelection(current, controller().getExpansion()));
		current = selectionState;
		launchMenuShown = false;
	}

	public void liftLaunchMenu() {
		launchMenuShown = true;
		manipulator.liftLaunchMenuPanel();
	}

	public void goBack(Runnable defaultBack) {
		MovementBehaviorController controller = controller();
		if (!active || controller == null) {
			defaultBack.run();
		} else if (!history.isEmpty()) {
			UiSelection previous = history.pop();
			current = previous.getSelectionStateCopy();
			manipulator.updateCardForSelection(previous);
		} else if (launchMenuShown || current != null
				|| controller.getExpansion() != MovementBehaviorController.Expansion.CONTRACTED) {
			launchMenuShown = false;
			current = null;
			controller.expandCardTo(MovementBehaviorController.Expansion.CONTRACTED, true);
		} else {
			defaultBack.run();
		}
	}

	private MovementBehaviorController controller() {
		return ((MapActivity) manipulator.getContext()).getInfoCardBehaviorController();
	}
}
