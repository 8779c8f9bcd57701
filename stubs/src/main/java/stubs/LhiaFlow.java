// Stands in for the LHIA flow, the human advisors' desk, as ApiLhiaFlow calls it: POST
// /lhiaflow/messages takes a user's message for the advisors of a channel (callbackId) and files it
// in one room per conversation and channel.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class LhiaFlow extends Stub {

    private final Map<String, String> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger roomCount = new AtomicInteger();

    LhiaFlow() {
        super("/lhiaflow");
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (!req.is("POST", "/messages")) {
            return notFound(req);
        }
        JsonNode body = req.json();
        String chat = body.path("conversationChatId").asText(""), channel = body.path("callbackId").asText("");
        if (chat.isEmpty() || channel.isEmpty()) {
            return error(400, "conversationChatId and callbackId are required");
        }
        String room = rooms.computeIfAbsent(channel + "/" + chat, key -> "room-" + roomCount.incrementAndGet());
        return json(200, Map.of("status", "delivered", "roomId", room, "conversationId", chat, "callbackId", channel));
    }
}
