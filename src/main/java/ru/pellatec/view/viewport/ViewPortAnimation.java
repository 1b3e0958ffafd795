/*
 * Holds the mutable settings of one view port animation and counts how many of its runs have
 * ended. Setters return the same object for chaining. A null offset, scale factor or height offset
 * means that quantity is not animated. Scale factor and height offset exclude each other, since
 * setting one clears the other. ViewPortAnimator reads the getters when it builds a run, advances
 * the count at each end, and checks isExecutedEnoughTimes before honouring a soft cancel.
 */
package ru.pellatec.view.viewport;

import android.graphics.Rect;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public final class ViewPortAnimation {

    private static final Interpolator DEFAULT_INTERPOLATOR = new LinearInterpolator();
    /**
     * In milliseconds, as it is passed to both the object animator and the zoom count-down timer.
     */
    private static final int DEFAULT_DURATION = 1000;

    private int duration = DEFAULT_DURATION;

    private Interpolator interpolator = DEFAULT_INTERPOLATOR;

    private Integer xOffset = null;
    private Integer yOffset = null;

    private Float scaleFactor = null;
    private Float heightOffset = null;

    private boolean isInfinite = false;
    private Integer minimumExecutionsCount = null;
    private int executionsCount = 0;

    public ViewPortAnimation setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public ViewPortAnimation setInterpolation(Interpolator interpolation) {
        this.interpolator = interpolation;
        return this;
    }

    public ViewPortAnimation setView(Rect view, Rect to) {
        // Heights come from ViewPort.calculateHeightOfViewWith for each rectangle, and offsets are
        // view centre minus to centre. A to centre of (50, 50) and a view centre of (80, 20) give
        // offsets 30 and -30. Any earlier scale factor is cleared by setHeightOffset.
        float fromHeight = ViewPort.calculateHeightOfViewWith(to.width(), to.height());
        float toHeight = ViewPort.calculateHeightOfViewWith(view.width(), view.height());

        this.setHeightOffset(toHeight - fromHeight);

        this.setOffsetX(view.centerX() - to.centerX());
        this.setOffsetY(view.centerY() - to.centerY());

        return this;
    }

    public ViewPortAnimation setOffsetX(int xOffset) {
        this.xOffset = xOffset;
        return this;
    }

    public ViewPortAnimation setOffsetY(int yOffset) {
        this.yOffset = yOffset;
        return this;
    }

    public ViewPortAnimation setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        this.heightOffset = null;
        return this;
    }

    public ViewPortAnimation setHeightOffset(float heightOffset) {
        this.heightOffset = heightOffset;
        this.scaleFactor = null;
        return this;
    }

    public ViewPortAnimation setInfinite() {
        this.isInfinite = true;
        return this;
    }

    public ViewPortAnimation setMinimumExecutionsCount(int minimumExecutionsCount) {
        this.minimumExecutionsCount = minimumExecutionsCount;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public Integer getOffsetX() {
        return xOffset;
    }

    public Integer getOffsetY() {
        return yOffset;
    }

    public Float getScaleFactor() {
        return scaleFactor;
    }

    public Float getHeightOffset() {
        return heightOffset;
    }

    public boolean isInfinite() {
        return isInfinite;
    }

    public Integer getMinimumExecutionsCount() {
        return minimumExecutionsCount;
    }

    void onExecutionEnded() {
        executionsCount++;
    }

    int getExecutionsCount() {
        return executionsCount;
    }

    /**
     * A null minimum always passes; with a minimum of 3 this is false after two ended runs and
     * true from the third.
     */
    boolean isExecutedEnoughTimes() {
        return minimumExecutionsCount == null || executionsCount >= minimumExecutionsCount;
    }
}
