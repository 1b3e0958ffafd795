/*
 * HessianSkeleton decodes each POST to the service path and calls the matching PhotoServiceV5
 * method on this object. sendPhotos appends the bytes to one list shared by all keys and files
 * their index under the key, so the id in a photo or thumbnail path is that index in upload order.
 * URLs take the Host header of the latest Hessian call, so they start with null before any call
 * arrives. Bytes that ImageIO cannot read are served unchanged as their own thumbnail. The layer
 * and area queries throw UnsupportedOperationException.
 */
package photoservice;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.cyneza.photos.PhotoBean;
import ru.cyneza.photos.PhotoKey;
import ru.cyneza.photos.PhotoServiceV5;

/**
 * Stand-in for the maker's photo web service: PhotoServiceV5 over Hessian at
 * /geoserver/remoting/PhotoServiceV5 on the JDK's HTTP server. Photos are kept in memory, grouped
 * by their key, and served at /photos/id; /thumbnails/id is a copy at most 160 pixels wide. The
 * URLs it answers with name the host the call came to. The sample towns' domain names its port.
 */
public class PhotoServiceStandIn implements PhotoServiceV5, AutoCloseable {
    public static final int PORT = 8766;
    static final String SERVICE_PATH = "/geoserver/remoting/PhotoServiceV5";
    private static final int THUMBNAIL_WIDTH = 160;

    private final HttpServer server;
    private final List<byte[]> photos = new ArrayList<>();
    private final Map<PhotoKey, List<Integer>> groups = new HashMap<>();
    private String baseUrl;

    public PhotoServiceStandIn() throws IOException {
        final HessianSkeleton skeleton = new HessianSkeleton(this, PhotoServiceV5.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(SERVICE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try {
                    skeleton.invoke(exchange.getRequestBody(), reply);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                send(exchange, "application/x-hessian", reply.toByteArray());
            }
        });
        server.createContext("/photos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "image/*", photo(exchange));
            }
        });
        server.createContext("/thumbnails/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "image/png", thumbnail(photo(exchange)));
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Serves photos until the process ends.
     */
    public static void main(String[] args) throws IOException {
        new PhotoServiceStandIn();
    }

    @Override
    public synchronized void sendPhotos(PhotoBean pb) {
        List<Integer> group = groups.get(pb.getKey());
        if (group == null) {
            group = new ArrayList<>();
            groups.put(pb.getKey(), group);
        }
        group.add(photos.size());
        photos.add(pb.getArray());
    }

    @Override
    public synchronized int getPhotoCount(PhotoKey key) {
        List<Integer> group = groups.get(key);
        return group == null ? 0 : group.size();
    }

    @Override
    public synchronized String getPhoto(PhotoKey key, int photoIdx) {
        return getPhotoUrl(groups.get(key).get(photoIdx));
    }

    @Override
    public String getPhoto(PhotoKey key) {
        return getPhoto(key, 0);
    }

    @Override
    public synchronized String getPhotoThumbnail(PhotoKey key) {
        return baseUrl + "/thumbnails/" + groups.get(key).get(0);
    }

    @Override
    public String getPhotoUrl(long id) {
        return baseUrl + "/photos/" + id;
    }

    @Override
    public int getLayersCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getPhotos(long townId, double left, double bottom, double right, double top, int layer) {
        throw new UnsupportedOperationException();
    }

    private synchronized byte[] photo(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        return id < photos.size() ? photos.get(id) : null;
    }

    private static byte[] thumbnail(byte[] photo) throws IOException {
        BufferedImage image = photo == null ? null : ImageIO.read(new java.io.ByteArrayInputStream(photo));
        if (image == null) return photo;
        int width = Math.min(THUMBNAIL_WIDTH, image.getWidth());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
