package ru.pellatec.impl;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a list whose rows have different layouts.
 */
public interface AbstractArrayAdapterElement {

	boolean isSuitable(View view);

	View inflate(LayoutInflater inflater);

	void setup(View view);

	void clear(View view);
}
