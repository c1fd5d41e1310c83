// Stand-in for the app's own server, which can't be had: a plain JDK HTTP server with in-memory data.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Answers what the app sends: every API call is a POST with
 * a JSON body and gets the envelope {"code":0,"message":..,"data":..}; a call that needs a login
 * checks the x-access-id / x-access-token headers and answers code 505 when they are wrong.
 * Besides the API it takes the Aliyun OSS PutObject uploads (PUT /bucket/key, path style, as the
 * OSS SDK sends them to an IP endpoint) and serves what was stored, and the help pages.
 * The routes of each part of the app live in the *Routes classes of this package.
 */
public class StandInServer {
    public static final String BUCKET = "childhealth";

    /** A call's handler; its return value becomes the envelope's data ({} for null). */
    public interface Route {
        Object handle(Call call) throws ApiError;
    }

    /** A refused call: its code and message go into the envelope. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One API call: its JSON body, the logged-in user (null when none) and the path's tail. */
    public static class Call {
        public final JsonObject body;
        public final Store.User user;
        public final String tail;

        Call(JsonObject body, Store.User user, String tail) {
            this.body = body;
            this.user = user;
            this.tail = tail;
        }

        /** A body value as text whether it came as a string or a number; null when absent. */
        public String str(String key) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /** A body value as an int whether it came as a number or a string; fallback when absent or blank. */
        public int integer(String key, int fallback) {
            String value = str(key);
            return value == null || value.trim().isEmpty() ? fallback : (int) Double.parseDouble(value.trim());
        }

        public String required(String key) throws ApiError {
            String value = str(key);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError(400, "缺少参数 " + key);
            }
            return value.trim();
        }
    }

    private static class Entry {
        final boolean login;
        final Route route;

        Entry(boolean login, Route route) {
            this.login = login;
            this.route = route;
        }
    }

    private final HttpServer http;
    private final Map<String, Entry> routes = new LinkedHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    public final Store store = new Store();
    public final ModuleRoutes modules;
    public final MessageRoutes messages;
    public final ScienceRoutes science;
    public final AppRoutes app;
    public final ScreeningRoutes screening;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        AccountRoutes.register(this);
        modules = new ModuleRoutes(this);
        messages = new MessageRoutes(this);
        science = new ScienceRoutes(this);
        science.messages = messages;
        app = new AppRoutes(this);
        screening = new ScreeningRoutes(this);
        science.follows = screening.people::isFamilyDoctor;
    }

    /** Starts the server on the port (0 picks a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an API route; a path ending in "/*" takes any tail. */
    public void on(String path, boolean login, Route route) {
        routes.put(path, new Entry(login, route));
    }

    /** Serves a help page under /pages/name. */
    public String page(String name, String title, String text) {
        pages.put(name, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h2>" + title + "</h2><p>" + text + "</p></body></html>");
        return baseUrl() + "/pages/" + name;
    }

    /** The GET-able URL of an uploaded object key, or the key itself when it is already a URL. */
    public String objectUrl(String key) {
        if (key == null || key.isEmpty() || key.startsWith("http")) {
            return key;
        }
        return baseUrl() + "/" + BUCKET + "/" + key;
    }

    /**
     * Pushes a notification with the app's custom payload {positionType, dataId} to the user: the
     * push service (its stand-in, com.umeng.message) hands it to the app that bound the user's id as
     * its "private" alias, if one has.
     */
    void push(int userId, int positionType, int dataId, String text) {
        try {
            JSONObject custom = new JSONObject().put("positionType", positionType).put("dataId", dataId);
            PushAgent.deliver(String.valueOf(userId), "private", new JSONObject()
                    .put("msg_id", "uu" + new BigInteger(64, random).toString(16))
                    .put("display_type", "notification")
                    .put("body", new JSONObject().put("title", "儿童肺健康").put("text", text))
                    .put("extra", new JSONObject().put("custom", custom)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores an object as an upload would; used for files the server itself offers. */
    public void putObject(String key, byte[] bytes) {
        objects.put(key, bytes);
    }

    public byte[] object(String key) {
        return objects.get(key);
    }

    /** A random decimal code of the given length. */
    String digits(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /** {dataList:[{typeId, typeName}]} of an id → name table, as the app's type lists read it. */
    static JsonObject typeList(Map<Integer, String> types) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> type : types.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("typeId", type.getKey());
            item.addProperty("typeName", type.getValue());
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("dataList", list);
        return data;
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            switch (exchange.getRequestMethod()) {
                case "POST":
                    reply(exchange, 200, "application/json; charset=utf-8",
                            api(path, body, exchange).getBytes(StandardCharsets.UTF_8));
                    break;
                case "PUT":
                    // Any PUT under the bucket path is stored without checking the request's
                    // Authorization signature, whereas Aliyun OSS rejects an unsigned or wrongly
                    // signed PutObject unless the bucket's ACL allows public writes.
                    if (!path.startsWith("/" + BUCKET + "/")) {
                        reply(exchange, 404, "text/plain", new byte[0]);
                        break;
                    }
                    // Only the body bytes are kept, so the upload's Content-Type and any
                    // x-oss-meta-* headers are dropped, whereas OSS stores them with the object
                    // and returns them on a later GET.
                    objects.put(path.substring(BUCKET.length() + 2), body);
                    exchange.getResponseHeaders().add("ETag", "\"" + md5(body).toUpperCase() + "\"");
                    exchange.getResponseHeaders().add("x-oss-request-id", Long.toHexString(random.nextLong()));
                    reply(exchange, 200, "text/plain", new byte[0]);
                    break;
                default:
                    get(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void get(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/pages/") && pages.containsKey(path.substring(7))) {
            reply(exchange, 200, "text/html; charset=utf-8", pages.get(path.substring(7)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A missing key gives a bare 404 with an empty body here, whereas OSS answers a 404 with
        // an XML error body (code NoSuchKey).
        byte[] stored = path.startsWith("/" + BUCKET + "/") ? objects.get(path.substring(BUCKET.length() + 2)) : null;
        if (stored == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // Every object is served as application/octet-stream in this stub, whereas OSS returns the
        // Content-Type that was given when the object was uploaded.
        reply(exchange, 200, "application/octet-stream", stored);
    }

    private String api(String path, byte[] body, HttpExchange exchange) {
        Entry entry = routes.get(path);
        String tail = "";
        if (entry == null) {
            int slash = path.lastIndexOf('/');
            entry = slash > 0 ? routes.get(path.substring(0, slash) + "/*") : null;
            tail = slash > 0 ? path.substring(slash + 1) : "";
        }
        JsonObject envelope = new JsonObject();
        try {
            if (entry == null) {
                throw new ApiError(404, "接口不存在 " + path);
            }
            Store.User user = store.byToken(exchange.getRequestHeaders().getFirst("x-access-id"),
                    exchange.getRequestHeaders().getFirst("x-access-token"));
            if (entry.login && user == null) {
                throw new ApiError(505, "登录已失效，请重新登录");
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonElement json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            Object data;
            synchronized (store) {
                data = entry.route.handle(new Call(json.isJsonObject() ? json.getAsJsonObject() : new JsonObject(), user, tail));
            }
            envelope.addProperty("code", 0);
            envelope.addProperty("message", "操作成功");
            envelope.add("data", data == null ? new JsonObject() : data == JsonNull.INSTANCE ? JsonNull.INSTANCE : gson.toJsonTree(data));
        } catch (ApiError e) {
            envelope.addProperty("code", e.code);
            envelope.addProperty("message", e.getMessage());
            envelope.add("data", new JsonObject());
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope.addProperty("code", 500);
            envelope.addProperty("message", "请求有误：" + e.getMessage());
            envelope.add("data", new JsonObject());
        }
        return gson.newBuilder().serializeNulls().create().toJson(envelope);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
