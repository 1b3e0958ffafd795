/*
 * Puts the notification's text into the banner's notification_text view, makes the banner visible,
 * and sets a click listener that makes it GONE, replacing any listener from an earlier call. It
 * then asks the root view for a new layout pass.
 */
package ru.pellatec.indexscreen.notifications;

import android.view.View;
import android.widget.TextView;

import ru.pellatec.R;

/**
 * Shows a notification's text in the screen's notification banner; a tap on the banner hides it.
 */
public class NotificationsDisplayer {

    private final View root;
    private final View notificationLayout;

    public NotificationsDisplayer(View root, View notificationLayout) {
        this.root = root;
        this.notificationLayout = notificationLayout;
    }

    public void display(Notification notification) {
        ((TextView) notificationLayout.findViewById(R.id.notification_text)).setText(notification.getText());
        notificationLayout.setVisibility(View.VISIBLE);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationLayout.setVisibility(View.GONE);
            }
        });
        root.requestLayout();
    }
}
