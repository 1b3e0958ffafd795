/*
 * A stand-in for the maker's towns server: a small HTTP server on the host and port that
 * R.raw.application names (updateServer). It serves android/download.php and android/update.php
 * (requests and answers as ru.pellatec.towns.TownsServerRecords defines them) and the archives
 * under towns/, from a folder of archives (NAME.tar.lzma) that townbuilder made. What it offers is
 * read from the archives themselves (their town.bin and the unpacked size in the LZMA header);
 * of several archives of one town the highest version is offered.
 */
package townsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.LZMAInputStream;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import townbuilder.SummaryEntriesWriter;

public final class TownsServer implements Closeable {

    public static final File APPLICATION = new File("src/main/res/raw/application.xml");

    private final HttpServer server;
    private final File archives;

    /**
     * Serves the archives of the folder (read again on each request) until close.
     */
    public TownsServer(File archives) throws IOException {
        this.archives = archives;
        URI base = URI.create(updateServer());
        server = bind(new InetSocketAddress(base.getHost(), base.getPort()));
        handle("/android/download.php", exchange -> answer(exchange, offer(exchange, "without", false)));
        handle("/android/update.php", exchange -> answer(exchange, offer(exchange, "towns", true)));
        handle("/android/summary.php", exchange -> summary(exchange));
        handle("/towns/", exchange -> send(exchange, new File(archives, new File(exchange.getRequestURI().getPath()).getName())));
        server.start();
    }

    /**
     * Another run may hold the port for a while: waits for it up to three minutes.
     */
    private static HttpServer bind(InetSocketAddress address) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(address, 0);
            } catch (BindException e) {
                if (i == 180) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /**
     * Registers a handler of the requests whose path starts with the given one; the longest
     * registered path that matches a request takes it.
     */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static String updateServer() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(APPLICATION)
                    .getElementsByTagName("updateServer").item(0).getTextContent().trim();
        } catch (Exception e) {
            throw new IOException("No updateServer in " + APPLICATION, e);
        }
    }

    /**
     * The newest archive of each town, less the towns that the parameter names: without a version
     * every named town is left out; with one (ID:VERSION) only what is not newer than it.
     */
    private Collection<Town> offer(HttpExchange exchange, String parameter, boolean onlyNamed) throws IOException {
        Map<Long, Integer> named = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(parameter + "=")) {
                for (String town : URLDecoder.decode(pair.substring(parameter.length() + 1), "UTF-8").split(",")) {
                    String[] idAndVersion = town.split(":");
                    if (!town.isEmpty()) {
                        named.put(Long.parseLong(idAndVersion[0]), onlyNamed ? Integer.parseInt(idAndVersion[1]) : Integer.MAX_VALUE);
                    }
                }
            }
        }

        Map<Long, Town> newest = new TreeMap<>();
        File[] files = archives.listFiles((folder, name) -> name.endsWith(".tar.lzma"));
        for (File file : files == null ? new File[0] : files) {
            Town town = Town.of(file);
            Town other = newest.get(town.id);
            if (other == null || other.version < town.version) {
                newest.put(town.id, town);
            }
        }
        newest.entrySet().removeIf(e -> named.containsKey(e.getKey()) ? e.getValue().version <= named.get(e.getKey()) : onlyNamed);
        return newest.values();
    }

    /**
     * The summary entries of ?organization= of ?town= that townbuilder wrote; none: an empty array.
     */
    private void summary(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Town town = offer(exchange, "none", false).stream()
                .filter(t -> String.valueOf(t.id).equals(query.get("town"))).findFirst().orElse(null);
        File entries = town == null ? null : new File(SummaryEntriesWriter.entriesOf(town.archive), query.get("organization") + ".json");
        byte[] bytes = entries != null && entries.isFile() ? Files.readAllBytes(entries.toPath()) : "[]".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void answer(HttpExchange exchange, Collection<Town> towns) throws IOException {
        StringBuilder answer = new StringBuilder();
        for (Town town : towns) {
            answer.append(town.id).append('\t').append(town.version).append('\t').append(town.archive.length()).append('\t')
                    .append(town.unpackedSize).append("\t/towns/").append(town.archive.getName()).append('\t').append(town.name).append('\n');
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void send(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static final class Town {
        long id;
        String name;
        int version;
        long unpackedSize;
        File archive;

        /**
         * Reads the town.bin of the archive (id, UTF name, version; see TownDescriptor).
         */
        static Town of(File archive) throws IOException {
            Town town = new Town();
            town.archive = archive;
            try (DataInputStream header = new DataInputStream(new FileInputStream(archive))) {
                header.skipBytes(5);
                town.unpackedSize = Long.reverseBytes(header.readLong());
            }
            try (TarArchiveInputStream tar = new TarArchiveInputStream(
                    new LZMAInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
                for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                    if (entry.getName().endsWith("/town.bin")) {
                        DataInputStream townBin = new DataInputStream(tar);
                        town.id = townBin.readLong();
                        town.name = townBin.readUTF();
                        town.version = townBin.readInt();
                        return town;
                    }
                }
            }
            throw new IOException("No town.bin in " + archive);
        }
    }
}
