package ru.pellatec.indexscreen.notifications;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        TextView textView = findTextView(notificationLayout);
        if (textView != null) {
            textView.setText(notification.getText());
        }
        notificationLayout.setVisibility(View.VISIBLE);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationLayout.setVisibility(View.GONE);
            }
        });
        root.requestLayout();
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
