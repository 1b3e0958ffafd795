/*
 * A stand-in for the market service that ApplicationVersionReceiver asks at its fixed address
 * (https://androidquery.appspot.com/api/market?app=PACKAGE), and for the update APK that the towns
 * server offers (android/<id>.apk). The host name reaches this machine through the hosts file
 * stubs/host/hosts (-Djdk.net.hosts.file); the HTTPS listener on 127.0.0.1:443 uses the certificate
 * that the build makes (build/resources.sh) into the key store that javax.net.ssl.trustStore names,
 * so the app trusts it: Robolectric's TLS provider reads that store once per process. It answers with what was last published: the version, its day (a US long date) and the APK.
 */
package townsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class MarketServer implements Closeable {

    /** The update APK that the build signs (build/resources.sh). */
    public static final File BUILT_APK = new File("target/update.apk");

    private final HttpsServer server;
    private volatile String version;
    private volatile Date published;
    private volatile File apk;

    public MarketServer(TownsServer towns) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/market", exchange -> {
            try {
                market(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        String id = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(TownsServer.APPLICATION)
                .getElementsByTagName("id").item(0).getTextContent().trim();
        towns.handle("/android/" + id + ".apk", this::apk);
    }

    /**
     * What the market and the towns server offer from now on; a null APK is not found.
     */
    public void publish(String version, Date published, File apk) {
        this.version = version;
        this.published = published;
        this.apk = apk;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void market(HttpExchange exchange) throws IOException {
        if (version == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String day = DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(published);
        byte[] answer = ("{\"version\":\"" + version + "\",\"published\":\"" + day + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    private void apk(HttpExchange exchange) throws IOException {
        File file = apk;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
