package ru.pellatec.view.following;

import ru.pellatec.motorcarroute.Tip;

/**
 * Told about the changes of the following mode and about the next route tip.
 */
public interface UserLocationFollowerListener {
    void onUserFollowingModeTurnedOn();

    void onUserFollowingModeWithScalingTurnedOn();

    void onUserFollowingCanceled();

    void onDeterminationOfCurrentUserPositionStarted();

    void onCurrentUserPositionNotFound();

    void actualizeNextTip(Tip nextTip, double distance, boolean needUpdateRoute);
}
