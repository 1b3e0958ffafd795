/*
 * Draws pins and works out their screen rectangles. TextualPinsProperties, built from the pins,
 * the selected pin, the matrix, the paint and the text limit, decides each pin's drawable, whether
 * it gets a label, and its bounds. A labelled pin is drawn as background first, then text, then
 * the pin icon on top. Each helper translates the canvas and then calls setMatrix(null), which
 * leaves the canvas with no transform. The shared fontPaint has its typeface changed for each
 * label.
 */
package ru.pellatec.view.impl.pins.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.pellatec.R;
import ru.pellatec.system.DrawableToolkit;
import ru.pellatec.system.Scaler;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.MatrixEx;

public final class TextualPinsDrawer implements PinsDrawer {
    /**
     * Multiplied by Scaler.getScale() so the text keeps the same size across screen densities.
     */
    private static final int TEXT_SIZE = 14;

    /**
     * Used both by the properties and for cutting short the group name shown in a label.
     */
    private static final int MAX_TEXT_LENGTH = 20;
    /**
     * An extra shift of the text baseline, also scaled by Scaler.
     */
    private static final float TEXT_EXTRA_VERTICAL_OFFSET = 2.2f;
    private final Paint fontPaint;
    private final Drawable textBackgroundDrawable;

    public TextualPinsDrawer() {
        fontPaint = new Paint();
        fontPaint.setARGB(255, 0, 0, 0);
        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextAlign(Paint.Align.LEFT);
        fontPaint.setTextSize(TEXT_SIZE * Scaler.getScale());

        // Loaded once. Its bounds are reset for every label drawn.
        textBackgroundDrawable = DrawableToolkit.get(R.drawable.pin_text_background);
    }


    @Override
    public Rect[] calculateBoundsFor(List<Pin> pins, MatrixEx matrix) {
        // No pin is selected when only bounds are wanted.
        TextualPinsProperties pinsProperties = new TextualPinsProperties(pins, null, matrix, fontPaint, MAX_TEXT_LENGTH);

        return pinsProperties.getPinsBounds();
    }

    @Override
    public Rect[] calculateMinimumBoundsFor(List<Pin> pins, MatrixEx matrix) {
        TextualPinsProperties pinsProperties = new TextualPinsProperties(pins, null, matrix, fontPaint, MAX_TEXT_LENGTH);

        return pinsProperties.getMinimumPinsBounds();
    }

    @Override
    public void draw(Canvas canvas, MatrixEx matrix, List<Pin> pins, Pin selectedPin) {
        TextualPinsProperties pinsProperties = new TextualPinsProperties(pins, selectedPin, matrix, fontPaint, MAX_TEXT_LENGTH);

        for (int i = 0; i < pins.size(); i++) {
            // Index i must line up with the order of the pins list that the properties were built
            // from.
            boolean drawPinWithText = pinsProperties.shouldDrawWithText(i);
            Pin pin = pins.get(i);
            if(!pin.isDrawable())
                continue;
            Drawable pinDrawable = pinsProperties.getPinDrawable(i);

            if (pinDrawable instanceof BitmapDrawable) {
                // Drawing a recycled bitmap throws, so such pins are skipped.
                if (((BitmapDrawable) pinDrawable).getBitmap().isRecycled()) {
                    // bitmap was already recycled.
                    continue;
                }
            }

            float[] coordinate = matrix.map(pin.getX(), pin.getY());

            if (drawPinWithText) {
                String text = pin.getPinsGroup().getName(MAX_TEXT_LENGTH);

                drawTextBackground(canvas, pinDrawable, coordinate, text);
                drawText(pin, canvas, pinDrawable, coordinate, text);
                drawPin(canvas, pinDrawable, coordinate);
            } else {
                drawPin(canvas, pinDrawable, coordinate);
            }

        }

    }

    private void drawTextBackground(Canvas canvas, Drawable pinDrawable, float[] xy, String text) {
        // The background's origin is the pin's horizontal centre at the pin's top, so the label
        // starts from the middle of the icon.
        canvas.translate(xy[0], TextualPinBoundsCalculator.getTop(pinDrawable, xy));

        updateTextBackgroundDrawableBoundsBy(pinDrawable, fontPaint.measureText(text));

        textBackgroundDrawable.draw(canvas);

        canvas.setMatrix(null);
    }

    private void updateTextBackgroundDrawableBoundsBy(Drawable pinDrawable, float textWidth) {
        // Bounds are worked out at the origin (0, 0). For a pin 20 wide and text 50 wide the right
        // edge is -10 + 30 + 50 = 70, giving a background that runs 70 to the right of the pin
        // centre.
        textBackgroundDrawable.setBounds((int) COORDINATES_START[0], (int) COORDINATES_START[1], TextualPinBoundsCalculator.getExpandedPinRight(pinDrawable, COORDINATES_START, textWidth), this.textBackgroundDrawable.getIntrinsicHeight());
    }

    private void drawText(Pin pin, Canvas canvas, Drawable pinDrawable, float[] xy, String text) {
        if (pin.getPinsGroup().getPins().size() == 1) {
            // A group holding a single pin gets bold text and a larger group gets italic.
            // Typeface.create replaces the style rather than adding to it.
            this.fontPaint.setTypeface(Typeface.create(this.fontPaint.getTypeface(), Typeface.BOLD));
        } else {
            this.fontPaint.setTypeface(Typeface.create(this.fontPaint.getTypeface(), Typeface.ITALIC));
        }

        // The text starts 0.65 pin widths to the right of the pin centre, for example x + 13 for a
        // pin 20 wide. The baseline is the pin top plus half the background height plus the scaled
        // offset.
        float rightPartTranslation = xy[0] + (int) (pinDrawable.getIntrinsicWidth() * 0.65);
        canvas.drawText(text, rightPartTranslation, xy[1] - pinDrawable.getIntrinsicHeight() + this.textBackgroundDrawable.getIntrinsicHeight() / 2 + TEXT_EXTRA_VERTICAL_OFFSET * Scaler.getScale(), this.fontPaint);
    }

    private void drawPin(Canvas canvas, Drawable pinDrawable, float[] xy) {
        // Drawn last in the labelled case so the icon covers the start of the background.
        canvas.translate(TextualPinBoundsCalculator.getLeft(pinDrawable, xy), TextualPinBoundsCalculator.getTop(pinDrawable, xy));
        pinDrawable.draw(canvas);
        canvas.setMatrix(null);
    }

    /**
     * The origin passed to the bounds calculator so the background bounds are relative to the
     * translated canvas.
     */
    private static final float[] COORDINATES_START = new float[]{0.0f, 0.0f};
}
