/*
 * Collects up to windowSize samples, ignoring any extras once full. filtered sorts a copy, takes
 * the middle element, and clears both lists for the next window.
 */
package ru.pellatec.view.impl.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedianFilter implements Filter {
	private final List<Float> in;
	private final List<Float> out;
	private final int windowSize;

	public MedianFilter(int windowSize) {
		in = new ArrayList<Float>(windowSize);
		out = new ArrayList<Float>(windowSize);
		this.windowSize = windowSize;
	}

	@Override
	public boolean filter(float value) {
		if (in.size() < windowSize) {
			in.add(value);
		}
		return in.size() == windowSize;
	}

	@Override
	public float filtered() {
		out.addAll(in);
		Collections.sort(out);
		// For even sizes this takes the upper middle value; size 4 uses index 2.
		float median = out.get(out.size() / 2);
		in.clear();
		out.clear();
		return median;
	}
}
