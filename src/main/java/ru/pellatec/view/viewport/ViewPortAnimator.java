/*
 * Plays a ViewPortAnimation on a ViewPort by running an ObjectAnimator for position and height
 * alongside a ViewPortZoomAnimator for the scale factor. start force-cancels whatever is running,
 * clears both cancel flags and builds fresh animators, whose start values are read from the view
 * port at that moment. The ObjectAnimator's end listener counts the run and calls the callback,
 * then either stops or rebuilds and restarts an infinite animation. A forced cancel stops at once;
 * a soft cancel stops at once only if the minimum run count is met, and is otherwise left to a
 * later end. The position and height setters move the view port through methods that leave this
 * animator running.
 */
package ru.pellatec.view.viewport;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.util.ArrayList;
import java.util.List;

public final class ViewPortAnimator {

    private final ViewPort viewPort;

    private ObjectAnimator objectAnimator;
    private ViewPortZoomAnimator zoomAnimator;

    private boolean animationWasAskedToCancel;
    private boolean animationWasForcedToCancel;
    private ViewPortAnimation currentAnimation = null;

    public ViewPortAnimator(ViewPort viewPort) {
        this.viewPort = viewPort;
    }

    public synchronized void start(ViewPortAnimation animation, Runnable animationEndedCallback) {
        forcedCancel();
        currentAnimation = animation;
        // Cleared after forcedCancel has set its flag, so the new animation is not stopped by its
        // own first end.
        animationWasAskedToCancel = animationWasForcedToCancel = false;

        this.startWithoutCanceling(animation, animationEndedCallback);
    }

    public void start(ViewPortAnimation animation) {
        this.start(animation, null);
    }

    /**
     * Only valid after start and before a cancel, because objectAnimator is null otherwise.
     */
    public void addListener(Animator.AnimatorListener listener) {
        objectAnimator.addListener(listener);
    }

    private void startWithoutCanceling(ViewPortAnimation animation, Runnable animationEndedCallback) {
        this.setUpZoomAnimatorWith(animation);
        this.setUpObjectAnimatorWith(animation, animationEndedCallback);

        objectAnimator.start();
        zoomAnimator.start();
    }

    private void setUpZoomAnimatorWith(ViewPortAnimation animation) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        zoomAnimator = new ViewPortZoomAnimator(viewPort);
        zoomAnimator.setDuration(animation.getDuration());
        zoomAnimator.setScaleFactor(animation.getScaleFactor());
    }

    private void setUpObjectAnimatorWith(final ViewPortAnimation animation, final Runnable animationEndedCallback) {
        final List<PropertyValuesHolder> holders = this.getValueHoldersFrom(animation);
        // Start values are read now, so an infinite restart continues from where the last run
        // ended: an X offset of 100 from x 0 runs 0 to 100, then 100 to 200.
        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, this.valueHoldersToArray(holders)).setDuration(animation.getDuration());
        objectAnimator.setInterpolator(animation.getInterpolator());

        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationCancel(Animator animator) {}

            // Forced cancel wins; a soft cancel stops only once enough runs have ended; otherwise
            // an infinite animation restarts with the callback, which runs on every end.
            @Override
            public void onAnimationEnd(Animator animator) {
                animation.onExecutionEnded();
                if (animationEndedCallback != null) {
                    animationEndedCallback.run();
                }
                if (animationWasForcedToCancel) {
                    forcedCancelNotSynchronized();
                }
                else if (animationWasAskedToCancel && animation.isExecutedEnoughTimes()) {
                    forcedCancelNotSynchronized();
                }
                else if (animation.isInfinite()) {
                    // Restarts without touching the flags or currentAnimation, so a pending soft
                    // cancel is still checked at the next end.
                    startWithoutCanceling(animation, animationEndedCallback);
                }
            }

        });
    }

    private List<PropertyValuesHolder> getValueHoldersFrom(ViewPortAnimation animation) {
        List<PropertyValuesHolder> holders = new ArrayList<PropertyValuesHolder>();

        if (animation.getOffsetX() != null) {
            // The names X, Y and Height match the private setters at the end of this class, which
            // the animator calls on each frame.
            holders.add(PropertyValuesHolder.ofInt("X", viewPort.getX(), viewPort.getX() + animation.getOffsetX()));
        }
        if (animation.getOffsetY() != null) {
            holders.add(PropertyValuesHolder.ofInt("Y", viewPort.getY(), viewPort.getY() + animation.getOffsetY()));
        }
        if (animation.getHeightOffset() != null) {
            holders.add(PropertyValuesHolder.ofFloat("Height", viewPort.getHeight(), viewPort.getHeight() + animation.getHeightOffset()));
        }

        return holders;
    }

    private PropertyValuesHolder[] valueHoldersToArray(List<PropertyValuesHolder> valueHolders) {
        PropertyValuesHolder[] holders = new PropertyValuesHolder[valueHolders.size()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = valueHolders.get(i);
        }
        return holders;
    }

    public void cancel(ViewPortAnimation animation) {
        // Compares by identity, so a handle to an earlier animation cannot cancel a newer one.
        if (animation == currentAnimation) {
            cancel();
        }
    }

    public void forcedCancel(ViewPortAnimation animation) {
        if (animation == currentAnimation) {
            forcedCancel();
        }
    }

    public synchronized void cancel() {
        animationWasAskedToCancel = true;

        // With a minimum of 2 and one run ended, only the flag is set, and the animation stops at
        // the end of its second run.
        if (currentAnimation != null && currentAnimation.isExecutedEnoughTimes()) {
            forcedCancelNotSynchronized();
        }
    }

    private void forcedCancelNotSynchronized() {
        if (objectAnimator != null) {
            objectAnimator.cancel();
            objectAnimator = null;
        }
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }

        // Clearing this makes later cancel(animation) and forcedCancel(animation) calls with the
        // old handle do nothing.
        currentAnimation = null;
    }

    public synchronized void forcedCancel() {
        animationWasForcedToCancel = true;
        forcedCancelNotSynchronized();
    }

    private void setX(int x) {
        // Keeps the current y so the X and Y holders can each update one axis per frame.
        viewPort.moveWithoutAnimationCancellingTo(x, viewPort.getY());
    }

    private void setY(int y) {
        viewPort.moveWithoutAnimationCancellingTo(viewPort.getX(), y);
    }

    private void setHeight(float height) {
        viewPort.setHeightWithoutAnimationCancelling(height);
    }
}
