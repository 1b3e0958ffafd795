package ru.pellatec.view.impl.selection;

/**
 * Loads the photos of the selected geoobject for the info card. Not written yet.
 */
public class SelectionStatePhotosEditor {

    public void edit(SelectionState state) {
        throw new UnsupportedOperationException(
                "photo loading is missing: needs PhotoKey, PhotoServiceV5 and the info card's photo view");
    }
}
