/*
 * Built for one pin list, selection and matrix. The constructor computes each pin's drawable,
 * minimum bounds and label-widened bounds. layOutLabels turns these into the final bounds and
 * label flags on the first call to getPinsBounds or shouldDrawWithText. Label decisions follow
 * list order, so an earlier pin claims the space first. The four drawables are statics shared by
 * every instance.
 */
package ru.pellatec.view.impl.pins.draw;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.List;

import ru.pellatec.system.Scaler;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.MatrixEx;

/**
 * Screen layout of a list of pins: the drawable of each, its bounds with and without its name
 * label, and whether the label is shown. The selected pin always shows its label; any other pin
 * shows it when the label overlaps no other pin and no label shown before it. The labels are laid
 * out only when asked for, since the minimum bounds alone are wanted for every pin of the town.
 */
final class TextualPinsProperties {
    private static final int PIN_SIZE_DP = 20;
    private static final int NORMAL_COLOR = 0xFF1E6FD9;
    private static final int SPECIAL_COLOR = 0xFFF28C00;
    private static final int SELECTED_COLOR = 0xFFD32F2F;
    private static final int GROUP_COLOR = 0xFF7B1FA2;

    private static Drawable normalPin;
    private static Drawable specialPin;
    private static Drawable selectedPin;
    private static Drawable groupPin;

    private final Drawable[] drawables;
    private final Rect[] minimumBounds;
    private final Rect[] expanded;
    private final List<Pin> pins;
    private final Pin selected;
    private Rect[] bounds;
    private boolean[] withText;

    /**
     * The label text is the name of the first pin of the pin's group. expanded[i] stays null when
     * that name is empty, so such a pin never shows a label. The widened rect keeps the left, top
     * and bottom of the minimum bounds; only the right edge moves out by the measured text width.
     */
    TextualPinsProperties(List<Pin> pins, Pin selected, MatrixEx matrix, Paint fontPaint, int maxTextLength) {
        this.pins = pins;
        this.selected = selected;
        int count = pins.size();
        drawables = new Drawable[count];
        minimumBounds = new Rect[count];
        expanded = new Rect[count];
        for (int i = 0; i < count; i++) {
            Pin pin = pins.get(i);
            drawables[i] = drawableFor(pin, selected);
            float[] xy = matrix.map(pin.getX(), pin.getY());
            Drawable drawable = drawables[i];
            int left = TextualPinBoundsCalculator.getLeft(drawable, xy);
            int top = TextualPinBoundsCalculator.getTop(drawable, xy);
            int bottom = TextualPinBoundsCalculator.getBottom(drawable, xy);
            minimumBounds[i] = new Rect(left, top, TextualPinBoundsCalculator.getRight(drawable, xy), bottom);
            String name = pin.getPinsGroup().getName(maxTextLength);
            expanded[i] = name.length() == 0 ? null : new Rect(left, top,
                    TextualPinBoundsCalculator.getExpandedPinRight(drawable, xy, fontPaint.measureText(name)), bottom);
        }
    }

    private void layOutLabels() {
        // A filled bounds array marks the layout as done, so later getters reuse it.
        if (bounds != null) {
            return;
        }
        bounds = new Rect[pins.size()];
        withText = new boolean[pins.size()];
        for (int i = 0; i < bounds.length; i++) {
            // The selected pin skips labelFits and keeps its label even over other pins, provided
            // it has a name.
            withText[i] = expanded[i] != null && (pins.get(i).equals(selected) || labelFits(i));
            bounds[i] = withText[i] ? expanded[i] : minimumBounds[i];
        }
    }

    /**
     * A label fails when it covers another pin's minimum bounds, or the label of an earlier pin
     * that already got one. Later pins are not compared by label because their flags are not
     * decided yet. Example: A then B, with labels overlapping but neither label over the other's
     * disc, gives A a label and B none.
     */
    private boolean labelFits(int index) {
        for (int j = 0; j < minimumBounds.length; j++) {
            if (j == index) {
                continue;
            }
            if (Rect.intersects(expanded[index], minimumBounds[j])
                    || (j < index && withText[j] && Rect.intersects(expanded[index], expanded[j]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized so the shared drawables are created only once. Selection wins over group
     * membership, which wins over the special flag.
     */
    private static synchronized Drawable drawableFor(Pin pin, Pin selected) {
        if (normalPin == null) {
            normalPin = createPin(NORMAL_COLOR);
            specialPin = createPin(SPECIAL_COLOR);
            selectedPin = createPin(SELECTED_COLOR);
            groupPin = createPin(GROUP_COLOR);
        }
        if (pin.equals(selected)) {
            return selectedPin;
        } else if (pin.getPinsGroup().getPins().size() > 1) {
            return groupPin;
        } else if (pin.isSpecial()) {
            return specialPin;
        }
        return normalPin;
    }

    /**
     * A plain coloured disc stands for the pin art.
     */
    private static Drawable createPin(int color) {
        // The 20 dp size is multiplied by Scaler's scale and rounded. At scale 1.5 this gives
        // round(30.0) = 30, a disc of 30 by 30 pixels.
        int size = Math.round(PIN_SIZE_DP * Scaler.getScale());
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    Rect[] getPinsBounds() {
        layOutLabels();
        return bounds;
    }

    /**
     * Unlike the other bounds getters, this one does not trigger layOutLabels.
     */
    Rect[] getMinimumPinsBounds() {
        return minimumBounds;
    }

    boolean shouldDrawWithText(int i) {
        layOutLabels();
        return withText[i];
    }

    Drawable getPinDrawable(int i) {
        return drawables[i];
    }
}
