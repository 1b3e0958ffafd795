/*
 * Fills a fixed window of samples, then smooths the whole window with first-order exponential
 * smoothing and returns the last smoothed value.
 */
package ru.pellatec.view.impl.render;

public class LowPassFilter implements Filter {
	private final float alpha;
	private final float[] in;
	private final float[] out;
	private int position;

	public LowPassFilter(int size, float dt, float RC) {
		// Gives alpha = dt / (RC + dt); for example, dt 1 and RC 3 give 0.25.
		this(size, dt / (RC + dt));
	}

	public LowPassFilter(int size, float alpha) {
		this.alpha = alpha;
		in = new float[size];
		out = new float[size];
		position = 0;
	}

	@Override
	public boolean filter(float value) {
		// Once the window is full, the next sample overwrites it from the start.
		if (position >= in.length) {
			position = 0;
		}
		in[position] = value;
		position++;
		return position == in.length;
	}

	@Override
	public float filtered() {
		out[0] = in[0];
		for (int i = 1; i < in.length; i++) {
			out[i] = alpha * in[i] + (1 - alpha) * out[i - 1];
		}
		return out[out.length - 1];
	}
}
