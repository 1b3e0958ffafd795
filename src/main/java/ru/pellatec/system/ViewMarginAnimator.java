/*
 * Animates a view's top margin with a nineoldandroids ObjectAnimator that targets this object
 * rather than the view. At each step the animator calls setViewTopMargin, which writes the value
 * into the view's MarginLayoutParams and reapplies them. The view's layout params must be
 * MarginLayoutParams, or the cast throws a ClassCastException.
 */
package ru.pellatec.system;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

/**
 * Animates layout margin of the specified view
 */
public final class ViewMarginAnimator {

    private final View view;
    private final int animationDuration;
    private final Interpolator interpolator;

    public ViewMarginAnimator(View view,
                              int animationDuration,
                              Interpolator interpolator) {
        this.view = view;
        this.animationDuration = animationDuration;
        this.interpolator = interpolator;
    }

    public void marginTop(int margin, final Runnable onAnimationStart) {
        marginTop(margin, onAnimationStart, null);
    }

    /**
     * Animates from the view's current margin to the given margin over the configured duration.
     * With a null view nothing happens and neither runnable runs. Each call starts a new animator
     * without stopping any earlier one.
     */
    public void marginTop(int margin, final Runnable startAnimationRunnable, final Runnable endAnimationRunnable) {
        if (view == null) {
            return;
        }
        startPropertyAnimation(PropertyValuesHolder.ofInt("ViewTopMargin", getViewTopMargin(), margin), new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (startAnimationRunnable != null) {
                    startAnimationRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAnimationRunnable != null) {
                    endAnimationRunnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private synchronized void startPropertyAnimation(PropertyValuesHolder animationType, Animator.AnimatorListener callbackListener) {

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, animationType).setDuration(animationDuration);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.addListener(callbackListener);
        objectAnimator.start();
    }

    private int getViewTopMargin() {
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
        return marginLayoutParams.topMargin;
    }

    // Invoked by the animator through the "ViewTopMargin" property name
    public void setViewTopMargin(int marginValue) {
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
        marginLayoutParams.topMargin = marginValue;
        // Reassigning the params makes the view request a new layout, so the changed margin takes
        // effect.
        view.setLayoutParams(marginLayoutParams);
    }
}
