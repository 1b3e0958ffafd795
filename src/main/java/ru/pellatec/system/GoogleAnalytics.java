/*
 * Sends events to Firebase Analytics through one lazily created shared instance. Event sends and
 * activity start/stop notices go out only while Wi-Fi is enabled, and each supplies a Context that
 * can create the instance. log skips the Wi-Fi check and passes no Context, so it records only
 * after another call has created the instance.
 */
package ru.pellatec.system;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Провайдер GA аналитики<br/>
 */
public final class GoogleAnalytics {
    private static final String ACTIVITY_STARTED = "activity_started";
    private static final String ACTIVITY_STOPPED = "activity_stopped";
    private static final String LOG_EVENT = "log_event";

    /**
     * volatile so that the double-checked creation in analytics publishes a fully built instance
     * to other threads.
     */
    private static volatile FirebaseAnalytics analytics;

    private static enum ActivityAction {START, STOP}

    /**
     * Посылает событие в аналитику (только при включённом Wi-Fi)
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Checks only that the Wi-Fi radio is enabled, not that it is connected; otherwise the
        // event is dropped silently.
        if (!manager.isWifiEnabled()) return;

        final Bundle params = new Bundle();
        // The category is both the event name and the key of the action: sendEvent(ctx, "map",
        // "zoom", "level", 12L) logs event "map" with {map: "zoom", level: 12}.
        params.putString(category, action);

        // Label and value are added only as a pair; the shorter overloads pass a null value, so
        // they never add a number.
        if (null != label && null != value)
            params.putLong(label, value);

        analytics(context).logEvent(category, params);
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }

    public static void sendEvent(Context context, String category, String action) {
        sendEvent(context, category, action, null, null);
    }

    /**
     * Событие "активити запущена"
     */
    public static void onActivityStart(Context context) {
        sendNotificationOfActivityState(context, ActivityAction.START);
    }

    /**
     * Событие "активити остановлена"
     */
    public static void onActivityStop(Context context) {
        sendNotificationOfActivityState(context, ActivityAction.STOP);
    }

    public static void log(String content) {
        final Bundle params = new Bundle();
        params.putString("content", content);

        final FirebaseAnalytics analytics = analytics(null);
        // The entry is dropped when nothing has created the instance yet.
        if (analytics != null) analytics.logEvent(LOG_EVENT, params);
    }

    /**
     * Послать информацию о состоянии активити
     */
    private static void sendNotificationOfActivityState(Context context, ActivityAction action) {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) return;

        // An Activity reports its name relative to the package; other contexts report their fully
        // qualified class name.
        final String className = context instanceof Activity ? ((Activity) context).getLocalClassName() : context.getClass().getCanonicalName();
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, className);

        analytics(context).logEvent(action == ActivityAction.START ?
                        ACTIVITY_STARTED : ACTIVITY_STOPPED,
                params
        );
    }

    private static FirebaseAnalytics analytics(Context context) {
        // After the first creation, callers take this path without locking.
        if (analytics != null)
            return analytics;

        synchronized (GoogleAnalytics.class) {
            // Re-checked inside the lock, so two threads racing here create only one instance. A
            // null context never creates one, and null is returned.
            if (analytics == null && context != null)
                analytics = FirebaseAnalytics.getInstance(context);
        }

        return analytics;
    }

}
