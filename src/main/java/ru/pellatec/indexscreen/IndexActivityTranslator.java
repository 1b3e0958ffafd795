/*
 * Maps on-screen text back to the string resource it came from, so the text can later be set again
 * in another language. configure reads every field of R.string by reflection and builds a
 * text-to-id map in the current locale. It then walks the view tree, recording each TextView whose
 * whole text equals a non-empty resource. updateTextViews looks each recorded id up in the
 * notification's language. The static registry holds views weakly and both methods lock it.
 */
package ru.pellatec.indexscreen;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.indexscreen.notifications.Notification;

/**
 * Re-translates the home screen in place. configure remembers, for each text view, the string
 * resource that it shows; updateTextViews sets those strings again in the notification's language.
 */
public final class IndexActivityTranslator {

    private static final Map<TextView, Integer> TEXT_VIEWS = new WeakHashMap<>();

    private IndexActivityTranslator() {
    }

    public static void configure(ViewGroup root) {
        Resources resources = root.getResources();
        Map<String, Integer> stringIds = new HashMap<>();
        for (Field field : R.string.class.getFields()) {
            try {
                int id = field.getInt(null);
                String text = resources.getString(id);
                // Empty strings are left out because they would match every empty TextView; when
                // two resources share a text, the field read later wins.
                if (!text.isEmpty()) {
                    stringIds.put(text, id);
                }
            } catch (Exception e) {
                // not a readable string resource
            }
        }
        synchronized (TEXT_VIEWS) {
            // Clearing first means only views from the latest configured tree are translated.
            TEXT_VIEWS.clear();
            collect(root, stringIds);
        }
    }

    private static void collect(View view, Map<String, Integer> stringIds) {
        if (view instanceof TextView) {
            // Matching uses the full displayed text, so views whose text was built or changed at
            // runtime are not recorded.
            Integer id = stringIds.get(((TextView) view).getText().toString());
            if (id != null) {
                TEXT_VIEWS.put((TextView) view, id);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), stringIds);
            }
        }
    }

    public static void updateTextViews(Activity activity, Notification notification) {
        // Everything from the first underscore on is dropped, so "en_US" becomes "en".
        String language = notification.getLanguage().replaceFirst("_.+", "");
        synchronized (TEXT_VIEWS) {
            for (Map.Entry<TextView, Integer> entry : TEXT_VIEWS.entrySet()) {
                entry.getKey().setText(Mobile4geo.getLocalizedString(language, entry.getValue()));
            }
        }
    }
}
