/*
 * Stand-in for the app's servers on this machine (127.0.0.1:80 and :443; the JVM maps their host names here with
 * -Djdk.net.hosts.file=stubs/server/hosts and trusts stubs/server/server.p12 through stubs/server/truststore.p12):
 * the GIF feed, remote config and files of gifserver.example, the image search of pic.sogou.com, the fonts of
 * fonts-cdn.example, the text renderer of textrender.example and the Baidu AIP token and image censor. The censor's
 * rule: a pixel is skin-toned when R > 95, G > 40, B > 20, R - G > 15 and R > B; an image more than 40 % of whose
 * pixels are skin-toned is not compliant (conclusionType 2), any other readable image is compliant (1).
 * Data lives under stubs/server/: files/ (library/ holds the GIFs, their keywords in the names), fonts/, config.json.
 */
package com.welbelix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.BasicStroke;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final File ROOT = new File(System.getProperty("basedir", "."), "stubs/server");
    static final String FILES_URL = "http://gifserver.example/app/";
    static final int FEED_SIZE = 45;
    static final int SEARCH_PAGE = 2;
    static final String TOKEN = "standin-token";
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        HttpServer http = null;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(ROOT, "server.p12"))) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", StandInServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
            started = true;
        } catch (IOException e) {
            // A port is taken: another run on this machine serves now; the next call tries again.
            if (http != null) http.stop(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.equals("/app/content/public_time_line.php")) {
                feed(ex, q);
            } else if (path.equals("/app/config.php")) {
                file(ex, new File(ROOT, "config.json"));
            } else if (path.startsWith("/app/")) {
                file(ex, new File(ROOT, "files/" + path.substring(5)));
            } else if (path.equals("/napi/pc/searchList")) {
                search(ex, q);
            } else if (path.startsWith("/fonts/")) {
                file(ex, new File(ROOT, path.substring(1)));
            } else if (path.equals("/make/text/index.php")) {
                send(ex, 200, "image/png", renderText(q));
            } else if (path.equals("/oauth/2.0/token")) {
                // Any request gets this token, whatever client_id and client_secret it carries,
                // unlike Baidu's OAuth endpoint, which rejects unknown keys.
                json(ex, 200, "{\"access_token\":\"" + TOKEN + "\",\"expires_in\":2592000}");
            } else if (path.equals("/rest/2.0/solution/v1/img_censor/v2/user_defined")) {
                censor(ex, q);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    // POST form SYNC_VERSION, count, type=new_img|hot_img[, start] -> {"feeds":[{"image_thumb","image_large"}]}.
    // The feed holds FEED_SIZE posts of the library's GIFs; the newest come in name order, the hottest reversed.
    static void feed(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> gifs = library();
        int start = intOf(q.get("start"), 0), count = intOf(q.get("count"), 30);
        boolean hot = "hot_img".equals(q.get("type"));
        StringBuilder sb = new StringBuilder("{\"feeds\":[");
        for (int i = start; i < Math.min(FEED_SIZE, start + count) && !gifs.isEmpty(); i++) {
            String name = gifs.get(hot ? gifs.size() - 1 - i % gifs.size() : i % gifs.size());
            sb.append(i > start ? "," : "").append("{\"image_thumb\":\"").append(FILES_URL).append("library/")
                    .append(name).append(".png\",\"image_large\":\"").append(FILES_URL).append("library/")
                    .append(name).append(".gif\"}");
        }
        json(ex, 200, sb.append("]}").toString());
    }

    // GET query, start -> {"data":{"items":[{"thumbUrl","picUrl"}]}}: library GIFs whose name holds the query,
    // SEARCH_PAGE a page.
    static void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String query = q.getOrDefault("query", "").trim().toLowerCase();
        List<String> found = new ArrayList<>();
        for (String name : library()) {
            if (!query.isEmpty() && name.toLowerCase().contains(query)) found.add(name);
        }
        int start = intOf(q.get("start"), 0);
        StringBuilder sb = new StringBuilder("{\"data\":{\"items\":[");
        // Each page holds at most SEARCH_PAGE (2) items, far fewer than a page of the real image
        // search returns.
        for (int i = start; i < Math.min(found.size(), start + SEARCH_PAGE); i++) {
            sb.append(i > start ? "," : "").append("{\"thumbUrl\":\"").append(FILES_URL).append("library/")
                    .append(found.get(i)).append(".png\",\"picUrl\":\"").append(FILES_URL).append("library/")
                    .append(found.get(i)).append(".gif\"}");
        }
        json(ex, 200, sb.append("]}}").toString());
    }

    // The text as a PNG: text_area "w,h" (else fitted to the text), font_size, text_color and stroke_color
    // (RRGGBB), stroke_width, text_angle (degrees), font_name (a machine font of that name, if any).
    static byte[] renderText(Map<String, String> q) throws IOException {
        String text = q.getOrDefault("text", "");
        Font font = new Font(q.getOrDefault("font_name", Font.SANS_SERIF), Font.PLAIN, intOf(q.get("font_size"), 32));
        String[] area = q.getOrDefault("text_area", "").split(",");
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        TextLayout layout = new TextLayout(text.isEmpty() ? " " : text, font, probe.createGraphics().getFontRenderContext());
        int w = area.length == 2 ? intOf(area[0], 1) : (int) Math.ceil(layout.getAdvance()) + 4;
        int h = area.length == 2 ? intOf(area[1], 1) : (int) Math.ceil(layout.getAscent() + layout.getDescent()) + 4;
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.rotate(Math.toRadians(intOf(q.get("text_angle"), 0)), w / 2.0, h / 2.0);
        g.translate((w - layout.getAdvance()) / 2, (h + layout.getAscent() - layout.getDescent()) / 2);
        Shape outline = layout.getOutline(null);
        if (q.containsKey("stroke_width")) {
            g.setColor(new Color(intOf16(q.get("stroke_color"), 0)));
            g.setStroke(new BasicStroke(intOf(q.get("stroke_width"), 0) * 2));
            g.draw(outline);
        }
        g.setColor(new Color(intOf16(q.get("text_color"), 0)));
        g.fill(outline);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // POST ?access_token=.. form image=<base64> -> conclusionType 1 (compliant) or 2 (not compliant, mostly skin
    // tones) for a readable image, else an error.
    static void censor(HttpExchange ex, Map<String, String> q) throws IOException {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(q.getOrDefault("image", ""))));
        } catch (IllegalArgumentException e) {
        }
        if (!TOKEN.equals(q.get("access_token"))) {
            json(ex, 200, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
        } else if (image == null) {
            json(ex, 200, "{\"error_code\":216201,\"error_msg\":\"image format error\"}");
        } else if (skinShare(image) > 0.4) {
            json(ex, 200, "{\"log_id\":1,\"conclusion\":\"\\u4e0d\\u5408\\u89c4\",\"conclusionType\":2}");
        } else {
            json(ex, 200, "{\"log_id\":1,\"conclusion\":\"\\u5408\\u89c4\",\"conclusionType\":1}");
        }
    }

    static double skinShare(BufferedImage image) {
        int skin = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Color c = new Color(image.getRGB(x, y));
                int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
                if (r > 95 && g > 40 && b > 20 && r - g > 15 && r > b) skin++;
            }
        }
        return skin / (double) (image.getWidth() * image.getHeight());
    }

    static List<String> library() {
        String[] names = new File(ROOT, "files/library").list((d, n) -> n.endsWith(".gif"));
        List<String> list = new ArrayList<>();
        for (String n : names == null ? new String[0] : names) list.add(n.substring(0, n.length() - 4));
        list.sort(null);
        return list;
    }

    static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile() || f.getPath().contains("..")) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".gif") ? "image/gif" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static int intOf(String s, int def) {
        try {
            return (int) Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static int intOf16(String s, int def) {
        try {
            return Integer.parseInt(s.trim().replace("#", ""), 16);
        } catch (RuntimeException e) {
            return def;
        }
    }
}
