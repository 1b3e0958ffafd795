package ru.pellatec.impl;

/**
 * Data of a view that is loaded off the UI thread and then shown on it.
 */
public interface ViewData {

	void loadInBackground();

	void display();
}
