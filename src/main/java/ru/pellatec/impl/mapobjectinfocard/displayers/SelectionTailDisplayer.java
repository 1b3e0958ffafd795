package ru.pellatec.impl.mapobjectinfocard.displayers;

/**
 * Fills the tail of the info card.
 */
public interface SelectionTailDisplayer {

	void display();
}
