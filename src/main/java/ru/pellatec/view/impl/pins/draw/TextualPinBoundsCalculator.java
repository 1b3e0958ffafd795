/*
 * Works out the screen edges of a pin drawable anchored at point xy: the pin is centred on x and
 * its bottom rests on y. Example: a 20 by 30 pin at (100, 200) gives left 90, right 110, top 170
 * and bottom 200, and adding 50 of text makes the expanded right edge 170.
 */
package ru.pellatec.view.impl.pins.draw;

import android.graphics.drawable.Drawable;

final class TextualPinBoundsCalculator {
	//
	// Constructor(s)
	//
	private TextualPinBoundsCalculator() {
		super();
	}

	//
	// Class Methods
	//
	static int getRight(Drawable pinDrawable, float[] xy) {
		return getLeft(pinDrawable, xy) + pinDrawable.getIntrinsicWidth();
	}

	static int getLeft(Drawable pinDrawable, float[] xy) {
		return (int) (xy[0] - pinDrawable.getIntrinsicWidth() / 2);
	}

	static int getBottom(Drawable pinDrawable, float[] xy) {
		return getTop(pinDrawable, xy) + pinDrawable.getIntrinsicHeight();
	}

	static int getTop(Drawable pinDrawable, float[] xy) {
		return (int) (xy[1] - pinDrawable.getIntrinsicHeight());
	}

    static int getExpandedPinRight(Drawable pinDrawable, float[] xy, float textWidth) {
        int left = getLeft(pinDrawable, xy);

        // 1.5 pin widths plus the text width
        return (int) (left + pinDrawable.getIntrinsicWidth() * 1.5 + textWidth);
    }

}
