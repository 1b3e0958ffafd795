package ru.pellatec.towns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.impl.TownDescriptor;

/**
 * The towns server's requests and answers, defined here once:
 * <pre>
 *   download.php?without=ID,ID...           every town on offer less those ids
 *   update.php?towns=ID:VERSION,ID:VERSION   of those, the towns with a strictly newer version
 * </pre>
 * The answer is UTF-8 text, one town a line, its fields separated by tabs:
 * id, version (an integer), archive size, unpacked (tar) size, archive link (absolute, or
 * relative to the request), name.
 */
final class TownsServerRecords {

    private static final int TIMEOUT = 10000;

    private TownsServerRecords() {
    }

    static String idList(List<TownDescriptor> towns, boolean withVersions) {
        StringBuilder list = new StringBuilder();
        for (TownDescriptor town : towns) {
            list.append(list.length() == 0 ? "" : ",").append(town.getTownId());
            if (withVersions) {
                list.append(':').append(town.getVersion());
            }
        }
        return list.toString();
    }

    static List<TownUpdateData> get(String request) throws IOException {
        URL url = new URL(request);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(request + " answered " + connection.getResponseCode());
            }
            List<TownUpdateData> towns = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\t", 6);
                if (fields.length < 6) {
                    throw new IOException("Not a town record: " + line);
                }
                try {
                    TownDescriptor town = new TownDescriptor(Long.parseLong(fields[0]), fields[5], String.valueOf(Integer.parseInt(fields[1])));
                    towns.add(new TownUpdateData(town, new URL(url, fields[4]).toString(), Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
                } catch (NumberFormatException e) {
                    throw new IOException("Not a town record: " + line, e);
                }
            }
            return towns;
        } finally {
            connection.disconnect();
        }
    }
}
