/*
 * Downloads a JSON array from the given address and turns each object into an
 * OrganizationInfoElement with a local icon. loadInfo reads the whole response into memory with
 * 10-second connect and read timeouts, then parses it. createOrganizationInfoElement copies five
 * string fields and picks a drawable from a fixed key table. Network and JSON errors propagate to
 * the caller.
 */
package ru.pellatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pellatec.impl.OrganizationInfoElement;
import ru.pellatec.impl.OrganizationInfoElementBuilder;
import ru.pellatec.system.IO;

public class OrganizationSummaryInfoLoader {

    private static final int TIMEOUT = 10000;
    /**
     * Keys are matched by substring in createOrganizationInfoElement, not by equality.
     */
    private static final Map<String, Integer> itemToImageResourceMap = new HashMap<>();

    static {
        itemToImageResourceMap.put("item_page_comments", R.drawable.comment);
        itemToImageResourceMap.put("item_page_no_comments", R.drawable.comment);
        itemToImageResourceMap.put("item_page_news", R.drawable.newspaper);
        itemToImageResourceMap.put("item_page_about", R.drawable.info);
        itemToImageResourceMap.put("custom_item", R.drawable.newspaper);
    }

    public List<OrganizationInfoElement> loadInfo(String webAddress) throws IOException, JSONException {
        URL url = new URL(webAddress);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IO.copy(connection.getInputStream(), baos);
        // The bytes are decoded with the platform default charset.
        JSONArray jsonArray = new JSONArray(baos.toString());
        List<OrganizationInfoElement> result = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(createOrganizationInfoElement(jsonArray.getJSONObject(i)));
        }

        return result;
    }

    private OrganizationInfoElement createOrganizationInfoElement(JSONObject jsonObject) throws JSONException {

        int imgResId = R.drawable.newspaper;

        for (String item : itemToImageResourceMap.keySet()) {
            // A key matches when it contains the id. For example, id "news" finds
            // "item_page_news", but an id found in several keys takes whichever the hash map
            // yields first; with no match the newspaper icon stays.
            if (item.indexOf(jsonObject.getString("id")) != -1) {
                imgResId = itemToImageResourceMap.get(item);
                break;
            }
        }

        // getString throws if any of the five fields is missing, which fails the whole load.
        return new OrganizationInfoElementBuilder()
                .id(jsonObject.getString("id"))
                .img(jsonObject.getString("img"))
                .title(jsonObject.getString("title"))
                .href(jsonObject.getString("href"))
                .comment(jsonObject.getString("comment"))
                .imgResource(imgResId)
                .build();
    }
}
