// Stands in for the WhatsApp Cloud API as ApiWhatsApp calls it: sending messages (each gets a new
// wamid; a template it does not hold is refused), marking read, media (upload, lookup by id,
// download), message templates (create, list) and conversation analytics counted from the messages
// it sent. Every call needs a bearer token.
// Media upload for a run: POST /whatsapp/<phone-id>/media with the file as raw body and its Content-Type.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WhatsApp extends Stub {

    record Media(String mime, byte[] bytes) {
    }

    record Sent(String id, String to, String type, long time) {
    }

    private static final Pattern RANGE = Pattern.compile("start\\((\\d+)\\)\\.end\\((\\d+)\\)");
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> templates = new CopyOnWriteArrayList<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    WhatsApp() {
        super("/whatsapp");
    }

    @Override
    Reply answer(Req req) throws Exception {
        // Any bearer token is accepted, and only a missing one is refused, whereas the WhatsApp
        // Cloud API rejects tokens that are invalid or expired.
        if (req.bearer() == null) {
            return error(401, "bearer token required");
        }
        if (req.is("POST", "/[^/]+/messages")) {
            return message(req.json());
        }
        if (req.is("POST", "/[^/]+/media")) {
            String id = "media" + ids.incrementAndGet();
            media.put(id, new Media(Objects.requireNonNullElse(req.header("Content-Type"), "application/octet-stream"), req.body()));
            return json(200, Map.of("id", id));
        }
        if (req.is("POST", "/[^/]+/message_templates")) {
            return createTemplate(req.json());
        }
        if (req.is("GET", "/[^/]+/message_templates")) {
            return json(200, Map.of("data", templates));
        }
        if (req.is("GET", "/[^/]+") && req.query("fields") != null) {
            return analytics(req.part(1), req.query("fields"));
        }
        if (req.is("GET", "/[^/]+")) {
            String id = req.part(1);
            Media m = media.get(id);
            return m == null ? error(404, "no media " + id) : json(200, Map.of("messaging_product", "whatsapp",
                    "id", id, "mime_type", m.mime(), "url", req.base() + prefix + "/media/" + id + "." + extension(m.mime())));
        }
        if (req.is("GET", "/media/[^/]+")) {
            Media m = media.get(req.part(2).replaceAll("\\..*", ""));
            return m == null ? error(404, "no media " + req.part(2)) : new Reply(200, m.mime(), m.bytes());
        }
        return notFound(req);
    }

    /** The bytes of media it serves at this URL, or null: lets the LHIA stand-in look at an image. */
    Media mediaAt(String url) {
        int at = url == null ? -1 : url.indexOf(prefix + "/media/");
        return at < 0 ? null : media.get(url.substring(at + prefix.length() + 7).replaceAll("\\..*", ""));
    }

    private Reply message(JsonNode body) {
        if ("read".equals(body.path("status").asText())) {
            return body.path("message_id").asText().isEmpty() ? error(400, "message_id required") : json(200, Map.of("success", true));
        }
        String to = body.path("to").asText(""), type = body.path("type").asText("");
        if (to.isEmpty() || !body.path(type).isObject()) {
            return error(400, "a message needs 'to', 'type' and the '" + type + "' object");
        }
        if (type.equals("template")) {
            String name = body.path("template").path("name").asText(), lang = body.path("template").path("language").path("code").asText();
            if (templates.stream().noneMatch(t -> t.get("name").equals(name) && t.get("language").equals(lang))) {
                return error(400, "template " + name + " (" + lang + ") does not exist");
            }
        }
        String id = "wamid." + UUID.randomUUID().toString().replace("-", "");
        sent.add(new Sent(id, to, type, Instant.now().getEpochSecond()));
        return json(200, Map.of("messaging_product", "whatsapp", "contacts", List.of(Map.of("input", to, "wa_id", to)),
                "messages", List.of(Map.of("id", id))));
    }

    private Reply createTemplate(JsonNode body) {
        String name = body.path("name").asText(""), lang = body.path("language").asText("");
        if (name.isEmpty() || lang.isEmpty() || !body.path("components").isArray()) {
            return error(400, "a template needs name, language and components");
        }
        if (templates.stream().anyMatch(t -> t.get("name").equals(name) && t.get("language").equals(lang))) {
            return error(400, "template " + name + " (" + lang + ") already exists");
        }
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("id", String.valueOf(1000 + ids.incrementAndGet()));
        template.put("name", name);
        template.put("language", lang);
        template.put("status", "APPROVED");
        template.put("category", body.path("category").asText("MARKETING"));
        template.put("components", JSON.convertValue(body.path("components"), List.class));
        templates.add(template);
        return json(200, Map.of("id", template.get("id"), "status", "APPROVED", "category", template.get("category")));
    }

    /** One data point per day with sends: conversations = recipients written to that day; a
     * conversation opened by a template costs 0.05, the others nothing. */
    private Reply analytics(String account, String fields) {
        Matcher range = RANGE.matcher(fields);
        if (!range.find()) {
            return error(400, "fields needs conversation_analytics.start(S).end(E)");
        }
        long start = Long.parseLong(range.group(1)), end = Long.parseLong(range.group(2));
        Map<Long, Map<String, Boolean>> days = new TreeMap<>();
        sent.stream().filter(s -> s.time() >= start && s.time() < end).forEach(s -> days
                .computeIfAbsent(s.time() / 86400 * 86400, d -> new HashMap<>())
                .merge(s.to(), s.type().equals("template"), Boolean::logicalOr));
        // Cost here is a fixed 0.05 for each recipient-day that got a template, and nothing
        // otherwise, unlike real WhatsApp pricing, which depends on the recipient's market and the
        // conversation category.
        List<Map<String, Object>> points = days.entrySet().stream().map(day -> Map.<String, Object>of(
                "start", day.getKey(), "end", day.getKey() + 86400, "conversation", day.getValue().size(),
                "cost", day.getValue().values().stream().filter(b -> b).count() * 5 / 100.0)).toList();
        return json(200, Map.of("id", account, "conversation_analytics", Map.of("data", List.of(Map.of("data_points", points)))));
    }

    private static String extension(String mime) {
        String sub = mime.substring(mime.indexOf('/') + 1).replaceAll("[;+].*", "").trim();
        return sub.isEmpty() ? "bin" : sub;
    }
}
