/*
 * Loads a raw resource fully into memory, decodes it as UTF-8 and parses one JSON object from it.
 */
package ru.pellatec.system;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONToolKit {

    private JSONToolKit() {
    }

    /**
     * Parses a raw resource, read as UTF-8, as a JSON object.
     */
    public static JSONObject getJSONObjectFromResource(Resources resources, int rawId) throws JSONException {
        InputStream in = resources.openRawResource(rawId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IO.copy(in, out);
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            // The method declares only JSONException, so read errors are wrapped in one carrying
            // the resource id and message.
            throw new JSONException("Cannot read the resource " + rawId + ": " + e.getMessage());
        } finally {
            // The resource stream is closed on every path, and a failure to close is ignored.
            IO.closeQuietly(in);
        }
    }
}
