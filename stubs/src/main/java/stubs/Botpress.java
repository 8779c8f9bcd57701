// Stands in for Botpress's two webhooks: POST /botpress/whatsapp (ApiBotpress, payloads from
// POST /webhook/hook) and POST /botpress/web (WebChannelServiceImpl, advisors' replies to web chats).
// It answers the conversation it filed the message under and how many it holds for it.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Botpress extends Stub {

    private final Map<String, Integer> messages = new ConcurrentHashMap<>();

    Botpress() {
        super("/botpress");
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (!req.is("POST", "/(whatsapp|web)")) {
            return notFound(req);
        }
        JsonNode body = req.json();
        String conversation = req.path().equals("/web") ? body.path("conversationId").asText()
                : body.at("/entry/0/changes/0/value/messages/0/from").asText(body.at("/entry/0/id").asText());
        int count = messages.merge(req.part(1) + "/" + conversation, 1, Integer::sum);
        return json(200, Map.of("channel", req.part(1), "conversation", conversation, "messages", count));
    }
}
