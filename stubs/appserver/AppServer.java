/* Stand-in for the app's server (outside code): a small local HTTP server, see the class comment. */
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server (outside code, not rebuilt): a small HTTP server on 127.0.0.1 with
 * an ephemeral port. Each request type has one route, a Handler that answers from the data file
 * (stubs/appserver/data.json, where "{server}" stands for this server's url); the answer goes out
 * as {"code": 0, "msg": "ok", "data": ...}, or with the code and message of a Refusal. Files under
 * the files folder (stubs/appserver/files) are served at /files/PATH.
 */
public class AppServer {
    public interface Handler {
        Object answer(Map<String, String> query, JsonObject data) throws Refusal;
    }

    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final JsonObject data;
    private final File files;

    public static AppServer start() throws IOException {
        return new AppServer(new File("stubs/appserver/data.json"), new File("stubs/appserver/files"));
    }

    public AppServer(File dataFile, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{server}", url())).getAsJsonObject();
        route("/api/score/ratios", (query, data) -> data.get("score_ratios"));
        route("/api/app/version", (query, data) -> data.get("apk_version"));
        route("/api/app/patch", (query, data) -> data.getAsJsonObject("patches").get(query.get("version_code")));
        route("/api/student/info", (query, data) -> student(query, data).get("info"));
        route("/api/student/records", (query, data) -> page(student(query, data).getAsJsonArray("records"), query.get("page")));
        route("/api/student/praise", (query, data) -> praise(student(query, data).getAsJsonObject("info"), query.get("type")));
        route("/api/student/pk_course", (query, data) -> student(query, data).get("pk_course"));
        route("/api/student/gifts", (query, data) -> student(query, data).get("gifts"));
        route("/api/student/stars", (query, data) -> student(query, data).get("stars"));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds the handler of one request type. */
    public AppServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The data file as read, for a test's own changes. */
    public JsonObject data() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.startsWith("/files/")) {
            File file = new File(files, path.substring(7));
            boolean inside = file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator);
            body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } else if (routes.containsKey(path)) {
            JsonObject answer = new JsonObject();
            try {
                Object result;
                synchronized (data) {
                    result = routes.get(path).answer(query(exchange.getRequestURI().getRawQuery()), data);
                }
                answer.addProperty("code", 0);
                answer.addProperty("msg", "ok");
                answer.add("data", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
            } catch (Refusal refusal) {
                answer.addProperty("code", refusal.code);
                answer.addProperty("msg", refusal.getMessage());
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = null;
        }
        if (body == null) {
            status = 404;
            body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The student of the query's uid under "students"; refused when there is none. */
    private static JsonObject student(Map<String, String> query, JsonObject data) throws Refusal {
        JsonElement student = data.getAsJsonObject("students").get(String.valueOf(query.get("uid")));
        if (student == null) {
            throw new Refusal(1, "没有这个学生: " + query.get("uid"));
        }
        return student.getAsJsonObject();
    }

    /** Ten items a page, the first page 0. */
    private static JsonArray page(JsonArray items, String page) {
        JsonArray answer = new JsonArray();
        int first = 10 * Integer.parseInt(page == null ? "0" : page);
        for (int i = first; i < Math.min(items.size(), first + 10); i++) {
            answer.add(items.get(i));
        }
        return answer;
    }

    /** Type 1 praises, type 2 takes the praise back; the count follows. */
    private static JsonElement praise(JsonObject info, String type) throws Refusal {
        int praised = "1".equals(type) ? 1 : "2".equals(type) ? 0 : -1;
        if (praised < 0) {
            throw new Refusal(2, "bad praise type: " + type);
        }
        if (info.get("if_has_praise").getAsInt() != praised) {
            info.addProperty("if_has_praise", praised);
            info.addProperty("praise_count", info.get("praise_count").getAsInt() + (praised == 1 ? 1 : -1));
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
