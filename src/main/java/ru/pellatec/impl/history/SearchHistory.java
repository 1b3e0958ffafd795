/*
 * Keeps the search history as one JSON array string under the key "items" in a private preferences
 * file. add builds the array again with the new entry first, then the older entries. getItems
 * parses that string back into FoundItem objects. The context comes from setContext, or else from
 * the app context of Mobile4geo. add and getItems are synchronized, so one add's read and write of
 * the array do not interleave with another's.
 */
package ru.pellatec.impl.history;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pellatec.Mobile4geo;
import ru.pellatec.impl.search.FoundCategory;
import ru.pellatec.impl.search.FoundItem;

/**
 * The user's search history, kept in its own preferences file.
 */
public final class SearchHistory {

    private static final String PREFERENCES_NAME = "ru.pellatec.impl.history.SearchHistory";

    private static final String ITEMS = "items";

    private static Context context;

    private SearchHistory() {
    }

    public static void setContext(Context context) {
        // Only the application context is kept, so the static field never holds an activity.
        SearchHistory.context = context.getApplicationContext();
    }

    public static void clear() {
        preferences().edit().clear().apply();
    }

    /**
     * Stores a chosen hit with its kind and the current time. Choosing an item again moves it to
     * the front.
     */
    public static synchronized void add(FoundItem item, FoundCategory.Type type) {
        // Example: the history is [X type A, Y]. Adding X again with type A gives [X with the new
        // time, Y]. Adding X with type B gives [X type B, X type A, Y].
        JSONArray array = new JSONArray();
        try {
            // The stored entry takes the given type and the current time, not those carried by the
            // item.
            array.put(toJson(new FoundItem(item.getId(), item.getName(), type, System.currentTimeMillis())));
            for (FoundItem old : getItems())
                if (old.getId() != item.getId() || old.getType() != type) array.put(toJson(old));
        } catch (JSONException e) {
            // The JSON error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once, so a following getItems already sees
        // the new list.
        preferences().edit().putString(ITEMS, array.toString()).apply();
    }

    /**
     * The stored hits, newest first.
     */
    public static synchronized List<FoundItem> getItems() {
        List<FoundItem> items = new ArrayList<>();
        try {
            // With no saved history the default "[]" gives an empty list.
            JSONArray array = new JSONArray(preferences().getString(ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new FoundItem(o.getLong("id"), o.getString("name"),
                        FoundCategory.Type.valueOf(o.getString("type")), o.getLong("time")));
            }
        } catch (JSONException e) {
            // an unreadable history is dropped
            items.clear();
        }
        return items;
    }

    private static JSONObject toJson(FoundItem item) throws JSONException {
        // The keys written here must match the keys that getItems reads.
        return new JSONObject().put("id", item.getId()).put("name", item.getName())
                .put("type", item.getType().name()).put("time", item.getTime());
    }

    private static SharedPreferences preferences() {
        // Falls back to the app-wide context when setContext has not been called.
        Context c = context != null ? context : Mobile4geo.getAppContext();
        return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
