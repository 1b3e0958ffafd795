package ru.pellatec.view.impl.selection;

/**
 * Raises selections that do not come from a tap on a geometry. Nothing raises one yet.
 */
public class CustomSelectionDetector {
    private final SelectionDetectingNotificator notificator;

    public CustomSelectionDetector(SelectionDetectingNotificator notificator) {
        this.notificator = notificator;
    }
}
