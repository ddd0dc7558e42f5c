/*
 * Stand-in server for local runs and tests, bound to 127.0.0.1 only. It stands in for:
 *  - the agent host's task stream: POST /v1/agent/run, newline-delimited JSON thoughts then a final line;
 *  - the Hermes and OpenRouter OpenAI-compatible chat completions endpoints: POST /v1/chat/completions;
 *  - the app update feed, GET /opal/update.json?versionCode=N[&versionName=X], and its APK,
 *    GET /opal/update.apk?versionCode=N.
 * Every reply is computed from the request; none is canned. The APK bytes are made here (a zip whose one
 * entry names the version code). JDK only: java stubs/StandInServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", StandInServer::chat);
        server.createContext("/v1/agent/run", StandInServer::agentRun);
        server.createContext("/opal/update.json", StandInServer::updateFeed);
        server.createContext("/opal/update.apk", StandInServer::updateApk);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("Stand-in server at http://127.0.0.1:" + server.getAddress().getPort());
    }

    // ── Handlers ──

    private static void chat(HttpExchange exchange) throws IOException {
        // Accepts any request without looking at an Authorization header, whereas real
        // OpenAI-compatible chat completions endpoints answer 401 when the API key is missing or
        // invalid.
        String body = readBody(exchange);
        String url = stringValue(body, "url", 0);
        String reply;
        if (url != null && url.startsWith("data:image/")) {
            int bytes = Base64.getDecoder().decode(url.substring(url.indexOf("base64,") + 7)).length;
            reply = "Stand-in received an image of " + bytes + " bytes. Prompt: " + lastUserText(body);
        } else {
            int messages = count(body, "\"role\"");
            reply = "Stand-in received " + messages + (messages == 1 ? " message" : " messages")
                + ". Last: " + lastUserText(body);
        }
        // The reply echoes the request instead of a model's output and holds only choices, without
        // the id, object, created, model and usage fields a real completion carries. A request
        // with "stream": true also gets this single JSON body here, whereas real endpoints send
        // server-sent events.
        send(exchange, 200, "application/json", "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":"
            + quote(reply) + "},\"finish_reason\":\"stop\"}]}");
    }

    private static void agentRun(HttpExchange exchange) throws IOException {
        String task = stringValue(readBody(exchange), "task", 0);
        if (task == null) {
            send(exchange, 400, "text/plain", "No \"task\" in the request");
            return;
        }
        int words = task.isBlank() ? 0 : task.trim().split("\\s+").length;
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            writeLine(out, "thought", "Received task: " + task);
            writeLine(out, "thought", "Task has " + words + (words == 1 ? " word" : " words"));
            writeLine(out, "final", "Done: " + task);
        }
    }

    private static void updateFeed(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String code = query.get("versionCode");
        if (code == null) {
            send(exchange, 400, "text/plain", "No versionCode in the query");
            return;
        }
        String name = query.getOrDefault("versionName", code + ".0");
        String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/opal/update.apk?versionCode=" + code;
        send(exchange, 200, "application/json", "{\"versionCode\":" + Integer.parseInt(code)
            + ",\"versionName\":" + quote(name) + ",\"apkUrl\":" + quote(apkUrl) + "}");
    }

    private static void updateApk(HttpExchange exchange) throws IOException {
        String code = query(exchange).get("versionCode");
        if (code == null) {
            send(exchange, 400, "text/plain", "No versionCode in the query");
            return;
        }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + code + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        send(exchange, 200, "application/vnd.android.package-archive", apk.toByteArray());
    }

    // ── Minimal JSON reading ──

    /** The text of the last "user" message: its string content, or the text part of an array content. */
    private static String lastUserText(String body) {
        int user = -1;
        for (int i = body.indexOf("\"role\""); i >= 0; i = body.indexOf("\"role\"", i + 1)) {
            if ("user".equals(stringValue(body, "role", i))) user = i;
        }
        if (user < 0) return "";
        int content = valueStart(body, "content", user);
        if (content < 0) return "";
        if (body.charAt(content) == '"') return readString(body, content);
        String text = stringValue(body, "text", content);
        return text == null ? "" : text;
    }

    private static int count(String body, String token) {
        int n = 0;
        for (int i = body.indexOf(token); i >= 0; i = body.indexOf(token, i + 1)) n++;
        return n;
    }

    /** The string value of the first "key" at or after from, or null. */
    private static String stringValue(String body, String key, int from) {
        int start = valueStart(body, key, from);
        return start >= 0 && body.charAt(start) == '"' ? readString(body, start) : null;
    }

    /** Index of the value of the first "key": at or after from, or -1. A "key" string that is a value is skipped. */
    private static int valueStart(String body, String key, int from) {
        for (int at = body.indexOf("\"" + key + "\"", from); at >= 0; at = body.indexOf("\"" + key + "\"", at + 1)) {
            int i = skipSpaces(body, at + key.length() + 2);
            if (i < body.length() && body.charAt(i) == ':') {
                i = skipSpaces(body, i + 1);
                return i < body.length() ? i : -1;
            }
        }
        return -1;
    }

    private static int skipSpaces(String body, int i) {
        while (i < body.length() && Character.isWhitespace(body.charAt(i))) i++;
        return i;
    }

    /** Reads the JSON string literal whose opening quote is at start. */
    private static String readString(String body, int start) {
        StringBuilder out = new StringBuilder();
        for (int i = start + 1; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') break;
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = body.charAt(++i);
            switch (e) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u': out.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e); // \" \\ \/
            }
        }
        return out.toString();
    }

    // ── Writing ──

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void writeLine(OutputStream out, String type, String text) throws IOException {
        out.write(("{\"type\":" + quote(type) + ",\"text\":" + quote(text) + "}\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
