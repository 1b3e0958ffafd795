/*
 * Receives the notifications that a Notificator sends when the language preference changes.
 */
package ru.pellatec.indexscreen.notifications;

public interface NotificatorListener {

    void onNotified(Notification notification);
}
