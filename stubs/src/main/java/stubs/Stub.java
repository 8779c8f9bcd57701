// Base of the HTTP stand-ins: serves one path prefix, keeps every request it received and shows
// them at GET <prefix>/_received.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class Stub implements HttpHandler {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> SHOWN_HEADERS = List.of("Authorization", "Content-Type", "x-api-key", "api_access_token");

    final String prefix;
    final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();

    Stub(String prefix) {
        this.prefix = prefix;
    }

    /** A request as a stand-in sees it; path is without the prefix, e.g. "/token". */
    record Req(String method, String path, String query, Headers headers, byte[] body) {
        boolean is(String verb, String pathRegex) {
            return method.equals(verb) && path.matches(pathRegex);
        }

        String part(int i) {
            return path.split("/")[i];
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        /** Base URL of this server as the caller reached it, e.g. http://localhost:8089. */
        String base() {
            return "http://" + header("Host");
        }

        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }

        Map<String, String> form() {
            return params(new String(body, StandardCharsets.UTF_8));
        }

        String query(String name) {
            return params(query).get(name);
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    abstract Reply answer(Req req) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(prefix.length()),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                    exchange.getRequestBody().readAllBytes());
            if (req.is("GET", "/_received")) {
                reply = json(200, received);
            } else {
                received.add(record(req, exchange.getRequestURI().toString()));
                reply = answer(req);
            }
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) {
            exchange.getResponseBody().write(reply.body());
        }
        exchange.close();
    }

    private Map<String, Object> record(Req req, String uri) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("method", req.method());
        entry.put("path", uri);
        Map<String, String> headers = new LinkedHashMap<>();
        SHOWN_HEADERS.stream().filter(h -> req.header(h) != null).forEach(h -> headers.put(h, req.header(h)));
        entry.put("headers", headers);
        Object body;
        try {
            body = req.body().length == 0 ? null : req.json();
        } catch (IOException notJson) {
            body = text(req.body()).isEmpty() ? "<" + req.body().length + " bytes>" : text(req.body());
        }
        entry.put("body", body);
        return entry;
    }

    static Reply json(int status, Object body) {
        try {
            return new Reply(status, "application/json", JSON.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply error(int status, String message) {
        return json(status, Map.of("error", Map.of("message", message)));
    }

    static Reply notFound(Req req) {
        return error(404, "no route " + req.method() + " " + req.path());
    }

    /** The bytes as text when they are UTF-8 text, else "" (empty or binary content). */
    static String text(byte[] bytes) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            return s.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\r' && c != '\t') ? "" : s.trim();
        } catch (CharacterCodingException e) {
            return "";
        }
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
