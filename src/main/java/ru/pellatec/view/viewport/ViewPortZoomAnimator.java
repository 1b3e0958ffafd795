/*
 * Applies a ViewPortAnimation's scale factor to the view port repeatedly with a CountDownTimer
 * that calls scaleWithoutAnimationCancelling on every tick and once more at finish. start does
 * nothing without a scale factor or while a run is in progress. cancel stops the timer and marks
 * the zoom as stopped.
 */
package ru.pellatec.view.viewport;

import android.os.CountDownTimer;

class ViewPortZoomAnimator {

    private final ViewPort viewPort;
    /**
     * Milliseconds between ticks; with a 1000 ms duration the timer fires up to about 100 ticks
     * before onFinish.
     */
    private final int TICK_PERIOD = 10;

    private int duration;
    private Float scaleFactor;

    private boolean isInProgress;
    private boolean needToStop;

    private ZoomAnimationCountDownTimer timer;

    public ViewPortZoomAnimator(ViewPort viewPort) {
        this.viewPort = viewPort;
        isInProgress = false;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setScaleFactor(Float scaleFactor) {
        if (scaleFactor != null) {
            this.scaleFactor = scaleFactor;
        } else {
            this.scaleFactor = null;
        }
    }

    public void start() {
        if (scaleFactor != null && !isInProgress) {
            isInProgress = true;
            needToStop = false;
            // Any previous timer is cancelled before it is replaced, so two timers never scale at
            // once.
            if (timer != null) {
                timer.cancel();
            }
            timer = new ZoomAnimationCountDownTimer();
            timer.start();
        }
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        isInProgress = false;
        needToStop = true;
    }

    private class ZoomAnimationCountDownTimer extends CountDownTimer {

        public ZoomAnimationCountDownTimer() {
            super(duration, TICK_PERIOD);
        }

        @Override
        public void onFinish() {
            viewPort.scaleWithoutAnimationCancelling(scaleFactor);
            if (needToStop) {
                isInProgress = false;
            } else {
                // Calls the outer start method, which applies its own scale factor and in-progress
                // checks.
                start();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            viewPort.scaleWithoutAnimationCancelling(scaleFactor);
        }
    }
}
