/*
 * Builds the notification shown after a town finishes updating: the update-done text paired with
 * the language preference current when it is created.
 */
package ru.pellatec.indexscreen.notifications;

import android.content.Context;
import android.view.View;

import ru.pellatec.Actions;
import ru.pellatec.R;

public final class NotificationsFactory {

    private NotificationsFactory() {
    }

    public static Notification createTownFinishedUpdatingNotification(Context context, View notificationLayout) {
        return new Notification(context.getString(R.string.update_done_major), Actions.getPreferenceLanguage(context));
    }
}
