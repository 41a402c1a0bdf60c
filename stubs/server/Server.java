// Stand-in for the app's wallpaper server (the API at /api.php, the images and the web wall page),
// which cannot be had here. Plain JDK, run as its own process:
//   java Server.java <catalogue.txt> <keystore.p12> <password> <port>
// Every answer is computed from the catalogue file; downloads are counted while it runs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    static final String IMAGES = "https://wallpapers.example/images/";
    static final Map<String, int[]> SIZES = Map.of(
            "ico_v", new int[]{180, 320}, "ico_h", new int[]{320, 180},
            "pic_v", new int[]{720, 1280}, "orsrc", new int[]{1080, 1920});
    static final Pattern IMAGE_PATH = Pattern.compile("/images/(ico_v|ico_h|pic_v|orsrc)/(\\d+)\\.jpg");
    static final String SETTINGS = "{\"adShown\":false,\"interstital_ad_id\":\"\",\"banner_ad_id\":\"\","
            + "\"category_limit\":3,\"wallpaper_limit\":6,\"recent_limit\":15,\"trend_limit\":15,"
            + "\"force_update\":false,\"update_title\":\"\",\"update_version\":1,\"update_url\":\"\",\"update_msg\":\"\"}";

    record Category(int id, String name) {}

    record Wallpaper(int id, Color colour, List<Integer> categories, String tags) {}

    static final Map<Integer, Category> categories = new LinkedHashMap<>();
    static final Map<Integer, Wallpaper> wallpapers = new LinkedHashMap<>();
    static final Map<Integer, Integer> downloads = new ConcurrentHashMap<>();
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("category")) {
                categories.put(Integer.parseInt(f[1]), new Category(Integer.parseInt(f[1]), f[2]));
            } else if (f[0].equals("wallpaper")) {
                int id = Integer.parseInt(f[1]);
                List<Integer> in = new ArrayList<>();
                for (String c : f[4].split(",")) in.add(Integer.parseInt(c));
                wallpapers.put(id, new Wallpaper(id, new Color(Integer.parseInt(f[2], 16)), in, f[5]));
                downloads.put(id, Integer.parseInt(f[3]));
            }
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("stand-in server on port " + args[3]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher image = IMAGE_PATH.matcher(path);
            if (path.equals("/api.php")) {
                String answer = api(query);
                if (answer == null) send(exchange, 400, "text/plain", "unknown action".getBytes());
                else send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if (image.matches() && wallpapers.containsKey(Integer.parseInt(image.group(2)))) {
                byte[] jpeg = images.computeIfAbsent(image.group(1) + image.group(2),
                        k -> jpeg(wallpapers.get(Integer.parseInt(image.group(2))).colour, SIZES.get(image.group(1))));
                send(exchange, 200, "image/jpeg", jpeg);
            } else if (path.equals("/com.belrono.wwallpro.html")) {
                String page = "<!DOCTYPE html><html><body><h1>Welcome</h1>"
                        + "<p><a id=\"enter\" href=\"walp://home\">Open the wallpapers</a></p></body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static String api(Map<String, String> q) {
        switch (q.getOrDefault("action", "")) {
            case "settings":
                return SETTINGS;
            case "previews": {
                int category = Integer.parseInt(q.getOrDefault("category", "1"));
                String type = q.getOrDefault("type", "ico_v");
                List<Wallpaper> list = new ArrayList<>(wallpapers.values());
                if (category == 2) {
                    list.sort(Comparator.comparing((Wallpaper w) -> downloads.get(w.id)).reversed());
                } else {
                    list.sort(Comparator.comparing(Wallpaper::id).reversed());
                    if (category != 1) list.removeIf(w -> !w.categories.contains(category));
                }
                int[] size = SIZES.getOrDefault(type, SIZES.get("ico_v"));
                return listing(list, q, "previews", w -> String.format(
                        "{\"id\":%d,\"url\":\"%s%s/%d.jpg\",\"tags\":\"%s\",\"width\":%d,\"height\":%d}",
                        w.id, IMAGES, type, w.id, w.tags, size[0], size[1]));
            }
            case "categories": {
                return listing(new ArrayList<>(categories.values()), q, "categories", c -> {
                    int first = wallpapers.values().stream().filter(w -> w.categories.contains(c.id))
                            .mapToInt(Wallpaper::id).max().orElse(1);
                    return String.format("{\"id\":%d,\"name\":\"%s\",\"url\":\"%sico_h/%d.jpg\"}",
                            c.id, c.name, IMAGES, first);
                });
            }
            case "info": {
                Wallpaper w = wallpapers.get(Integer.parseInt(q.get("id")));
                if (w == null) return "[]";
                List<String> rows = new ArrayList<>();
                int[] size = SIZES.get("orsrc");
                for (int c : w.categories)
                    rows.add(String.format("{\"category_id\":%d,\"category\":\"%s\",\"width\":\"%d\",\"height\":%d}",
                            c, categories.get(c).name, size[0], size[1]));
                return "[" + String.join(",", rows) + "]";
            }
            case "download": {
                int id = Integer.parseInt(q.get("id"));
                if (!wallpapers.containsKey(id)) return "{\"ok\":false}";
                return "{\"ok\":true,\"downloads\":" + downloads.merge(id, 1, Integer::sum) + "}";
            }
            default:
                return null;
        }
    }

    /** The page that q asks for of all, as the JSON object with count, paging and the items. */
    static <T> String listing(List<T> all, Map<String, String> q, String key, Function<T, String> item) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "10")));
        int from = Math.min(all.size(), (page - 1) * limit);
        List<String> items = new ArrayList<>();
        for (T t : all.subList(from, Math.min(all.size(), from + limit))) items.add(item.apply(t));
        String next = page * limit < all.size() ? "\"" + (page + 1) + "\"" : "null";
        String prev = page > 1 ? "\"" + (page - 1) + "\"" : "null";
        return String.format("{\"count\":%d,\"paging\":{\"next\":%s,\"prev\":%s},\"%s\":[%s]}",
                all.size(), next, prev, key, String.join(",", items));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] jpeg(Color colour, int[] size) {
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, size[0], size[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
