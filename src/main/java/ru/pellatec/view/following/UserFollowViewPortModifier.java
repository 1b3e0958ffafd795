package ru.pellatec.view.following;

import android.os.SystemClock;

import ru.pellatec.view.viewport.ViewPort;

/**
 * Moves the viewport to the user as the follow mode asks: FOLLOWING centres it on the user,
 * FOLLOWING_AND_SCALING also zooms to FOLLOWING_HEIGHT unless the user zoomed less than
 * timeBeforeReenablingScale ms ago.
 */
public class UserFollowViewPortModifier {
    /**
     * View height, in world units (metres), used while following with scaling.
     */
    static final float FOLLOWING_HEIGHT = 800f;

    private final boolean zoomEnabled;
    private final long timeBeforeReenablingScale;
    private volatile UserLocationFollower.Mode mode = UserLocationFollower.Mode.NONE;
    private volatile long scalingDisabledAt = Long.MIN_VALUE / 2;

    public UserFollowViewPortModifier(boolean zoomEnabled, long timeBeforeReenablingScale) {
        this.zoomEnabled = zoomEnabled;
        this.timeBeforeReenablingScale = timeBeforeReenablingScale;
    }

    public UserLocationFollower.Mode getMode() {
        return mode;
    }

    public void changeFollowMode(UserLocationFollower.Mode mode) {
        this.mode = mode;
    }

    public void temporaryDisableScaling() {
        scalingDisabledAt = SystemClock.uptimeMillis();
    }

    public void modifyViewPort(ViewPort viewPort, int x, int y) {
        switch (mode) {
            case FOLLOWING_AND_SCALING:
                if (zoomEnabled && SystemClock.uptimeMillis() - scalingDisabledAt >= timeBeforeReenablingScale) {
                    viewPort.setHeight(FOLLOWING_HEIGHT);
                }
                viewPort.moveTo(x, y);
                break;
            case FOLLOWING:
                viewPort.moveTo(x, y);
                break;
            default:
                break;
        }
    }
}
