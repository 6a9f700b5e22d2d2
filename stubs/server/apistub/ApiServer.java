// Stand-in for the app's API server: every APIInterface endpoint, served from api-data.json, with tokens,
// 401 for unknown tokens, servers filtered by category, AES payloads and notification read flags.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ApiServer {

    /** The served data; tests may change it at run time (see setVersion, setMagic) or call load() to reset it. */
    public static JsonObject data;
    /** Tokens issued by login; clearing it makes the next server list call answer 401. */
    public static final Set<String> tokens = new HashSet<>();
    /** Notification ids marked read, per device. */
    public static final Map<String, Set<Long>> readBy = new HashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        start(80);
        Thread.currentThread().join();
    }

    public static synchronized HttpServer start(int port) throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized void load() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/api-data.json");
        if (in == null) {
            in = Files.newInputStream(Paths.get("stubs/server/api-data.json"));
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        tokens.clear();
        readBy.clear();
    }

    public static synchronized void setVersion(String lastVersion, boolean forceUpdate) {
        data.getAsJsonObject("version").addProperty("last_version", lastVersion);
        data.getAsJsonObject("version").addProperty("is_force_update", forceUpdate);
    }

    public static synchronized void setMagic(boolean magicApi) {
        data.getAsJsonObject("magic").addProperty("magic_api", magicApi);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (!post && path.equals("/api.json")) {
                json(ex, 200, data.get("base"));
            } else if (!post && path.startsWith("/files/") && data.getAsJsonObject("files").has(path.substring(7))) {
                send(ex, 200, "application/x-openvpn-profile",
                        data.getAsJsonObject("files").get(path.substring(7)).getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (!post && path.startsWith("/flags/") && path.endsWith(".png")
                    && data.getAsJsonObject("flags").has(path.substring(7, path.length() - 4))) {
                send(ex, 200, "image/png", flag(data.getAsJsonObject("flags").getAsJsonArray(path.substring(7, path.length() - 4))));
            } else if (post && path.startsWith("/api/")) {
                JsonObject body;
                try (InputStreamReader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                }
                api(ex, path, body);
            } else {
                json(ex, 404, answer(false, "Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, answer(false, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static synchronized void api(HttpExchange ex, String path, JsonObject body) throws Exception {
        switch (path) {
            case "/api/users/login.json":
                for (JsonElement user : data.getAsJsonArray("users")) {
                    if (user.getAsJsonObject().get("username").equals(body.get("username"))
                            && user.getAsJsonObject().get("password").equals(body.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.add(token);
                        JsonObject d = new JsonObject();
                        d.addProperty("token", token);
                        json(ex, 200, withData(answer(true, "Logged in"), d));
                        return;
                    }
                }
                json(ex, 401, answer(false, "Invalid username or password"));
                return;
            case "/api/options/index.json":
                JsonObject settings = new JsonObject();
                settings.add("system_settings", data.get("options"));
                json(ex, 200, withData(answer(true, "Options"), settings));
                return;
            case "/api/AppVersions/index.json":
                json(ex, 200, withData(answer(true, "Version"), data.get("version")));
                return;
            default:
        }
        if (!tokens.contains(string(body, "Authorization"))) {
            json(ex, 401, answer(false, "Unauthorized"));
            return;
        }
        String device = string(body, "device");
        switch (path) {
            case "/api/servers/index.json":
                JsonArray items = new JsonArray();
                for (JsonElement item : data.getAsJsonArray("servers")) {
                    if (body.has("product_category_id")
                            && item.getAsJsonObject().get("product_category_id").getAsInt() == body.get("product_category_id").getAsInt()) {
                        items.add(item);
                    }
                }
                JsonObject list = new JsonObject();
                list.add("items", items);
                json(ex, 200, encrypted(list));
                return;
            case "/api/servers/magic.json":
                json(ex, 200, encrypted(data.getAsJsonObject("magic")));
                return;
            case "/api/notifications/index.json":
                JsonArray notifications = new JsonArray();
                Set<Long> read = readBy.getOrDefault(device, new HashSet<>());
                for (JsonElement n : data.getAsJsonArray("notifications")) {
                    JsonObject copy = n.getAsJsonObject().deepCopy();
                    copy.addProperty("read", read.contains(copy.get("id").getAsLong()));
                    notifications.add(copy);
                }
                JsonObject d = new JsonObject();
                d.add("items", notifications);
                json(ex, 200, withData(answer(true, "Notifications"), d));
                return;
            case "/api/notifications/markAsRead.json":
                long id = body.has("notification_id") ? body.get("notification_id").getAsLong() : 0;
                for (JsonElement n : data.getAsJsonArray("notifications")) {
                    if (n.getAsJsonObject().get("id").getAsLong() == id) {
                        readBy.computeIfAbsent(device, k -> new HashSet<>()).add(id);
                        json(ex, 200, answer(true, "Marked as read"));
                        return;
                    }
                }
                json(ex, 404, answer(false, "No such notification"));
                return;
            default:
                json(ex, 404, answer(false, "Not found"));
        }
    }

    private static String string(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static JsonObject answer(boolean state, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject withData(JsonObject o, JsonElement d) {
        o.add("data", d);
        return o;
    }

    /** AES-256-CBC/PKCS5, base64, key and IV from the same settings the secrets stand-in returns. */
    private static JsonObject encrypted(JsonElement plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(setting("getFiDiugUj").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(setting("getnaRWrpkO").getBytes(StandardCharsets.UTF_8)));
        JsonObject o = answer(true, "Servers");
        o.addProperty("dataEncrypted", Base64.getEncoder().encodeToString(
                cipher.doFinal(new Gson().toJson(plain).getBytes(StandardCharsets.UTF_8))));
        return o;
    }

    private static String setting(String name) {
        String value = System.getenv(name);
        return value == null ? "" : value;
    }

    /** A small flag of horizontal stripes in the given colours. */
    private static byte[] flag(JsonArray colors) throws IOException {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            int rgb = Color.decode(colors.get(y * colors.size() / 32).getAsString()).getRGB();
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
