// Stands in for TSA, the agent desk, as TsaApiServiceImpl calls it (every call with the
// api_access_token header): messages to a channel (new_conversation_opened the first time it sees
// a conversation on that channel, else message_new_delivered; files come back as attachments),
// closing a conversation, saving and reading working hours (schedules), the schedules report and
// the agents of the inbox.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Tsa extends Stub {

    private static final List<Map<String, String>> AGENTS = List.of(
            Map.of("name", "Agente Uno", "email", "agente.uno@tsa.local"),
            Map.of("name", "Agente Dos", "email", "agente.dos@tsa.local"));
    /** Open conversations, as "channel/conversation id". */
    private final Set<String> open = ConcurrentHashMap.newKeySet();
    /** Saved schedules: account -> inbox -> the schedule model as sent. */
    private final Map<String, Map<String, JsonNode>> schedules = new ConcurrentHashMap<>();

    Tsa() {
        super("/tsa");
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (req.header("api_access_token") == null) {
            return error(401, "api_access_token required");
        }
        if (req.is("POST", "/channels/[^/]+/messages")) {
            return message(req.part(2), req.json());
        }
        if (req.is("PUT", "/accounts/[^/]+/conversations/[^/]+/close")) {
            String id = req.part(4);
            return open.removeIf(key -> key.endsWith("/" + id)) ? json(200, Map.of("id", id, "status", "resolved"))
                    : error(404, "no open conversation " + id);
        }
        if (req.is("POST", "/schedules")) {
            JsonNode body = req.json();
            if (body.path("account_id").asText("").isEmpty() || !body.path("working_hours").isArray()) {
                return error(400, "account_id and working_hours are required");
            }
            schedules.computeIfAbsent(body.path("account_id").asText(), a -> new LinkedHashMap<>())
                    .put(body.path("inbox_id").asText(), body);
            return json(200, Map.of("account_id", body.path("account_id"), "inbox_id", body.path("inbox_id"),
                    "working_hours", body.path("working_hours").size()));
        }
        if (req.is("GET", "/schedules/[^/]+")) {
            return json(200, schedules.getOrDefault(req.part(2), Map.of()).values());
        }
        if (req.is("POST", "/reports/schedules/[^/]+")) {
            return json(200, workingHours(req.part(3)));
        }
        if (req.is("GET", "/agents/[^/]+")) {
            return json(200, Map.of("payload", AGENTS));
        }
        return notFound(req);
    }

    private Reply message(String channel, JsonNode body) {
        String id = body.path("id").asText("");
        JsonNode payload = body.path("payload");
        if (id.isEmpty() || !payload.isObject()) {
            return error(400, "id and payload are required");
        }
        boolean opened = open.add(channel + "/" + id);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("conversationId", id);
        message.put("content", payload.path("content").asText());
        message.put("attachments", "file".equals(payload.path("type").asText())
                ? List.of(Map.of("dataUrl", payload.path("content").asText(), "fileType", fileType(payload.path("content").asText())))
                : List.of());
        return json(200, Map.of("eventType", opened ? "new_conversation_opened" : "message_new_delivered",
                "callbackTsaMessage", message));
    }

    /** The account's working hours of every inbox, as Schedule records (snake_case). */
    private List<JsonNode> workingHours(String account) {
        List<JsonNode> hours = new ArrayList<>();
        for (JsonNode model : schedules.getOrDefault(account, Map.of()).values()) {
            for (JsonNode day : model.path("working_hours")) {
                hours.add(((ObjectNode) day.deepCopy()).put("id", hours.size() + 1).put("account_id", account));
            }
        }
        return hours;
    }

    private static String fileType(String url) {
        String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
        return ext.matches("jpe?g|png|webp|gif") ? "image" : ext.matches("ogg|oga|mpeg|mp3|aac|amr") ? "audio"
                : ext.matches("mp4|3gpp") ? "video" : "file";
    }
}
