package ru.pellatec.indexscreen.notifications;

/**
 * An in-app notification of the home screen: its text, and the language the app's texts are in
 * when the notification was made.
 */
public class Notification {

    private final String text;
    private final String language;

    public Notification(String text, String language) {
        this.text = text;
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }
}
