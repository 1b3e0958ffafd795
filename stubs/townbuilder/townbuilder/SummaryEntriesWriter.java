/*
 * A stand-in for the maker's organization pages: writes the summary entries of the description's
 * organizations ("entry" records), one JSON array a file, ORGANIZATION.json in the folder
 * TOWN_ARCHIVE.entries beside the town's archive, where townsserver.TownsServer serves them.
 */
package townbuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SummaryEntriesWriter {

    private SummaryEntriesWriter() {
    }

    /**
     * The folder of the entries of a town's archive.
     */
    public static File entriesOf(File archive) {
        return new File(archive.getPath().replaceFirst("\\.tar\\.lzma$", ".entries"));
    }

    static void write(File archive, List<String[]> records) throws IOException {
        Map<String, JSONArray> entries = new TreeMap<>();
        try {
            for (String[] r : records) {
                if (r[0].equals("entry")) {
                    if (!entries.containsKey(r[1])) {
                        entries.put(r[1], new JSONArray());
                    }
                    entries.get(r[1]).put(new JSONObject().put("id", r[2]).put("img", "").put("title", r[3])
                            .put("href", r[4]).put("comment", r[5] == null ? "" : r[5]));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File folder = entriesOf(archive);
        folder.mkdirs();
        for (Map.Entry<String, JSONArray> organization : entries.entrySet()) {
            Files.write(new File(folder, organization.getKey() + ".json").toPath(),
                    organization.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
