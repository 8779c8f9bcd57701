// Stands in for the campaigns API's delivery-status notice as ApiCampanas calls it: POST
// /campaigns/statuses with the x-api-key header (campaigns.api-key, by default the key of
// application.properties) keeps each status the forwarded WhatsApp event carries.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class Campaigns extends Stub {

    private static final String API_KEY = System.getProperty("campaigns.api-key", "campaigns-key");
    private final List<JsonNode> statuses = new CopyOnWriteArrayList<>();

    Campaigns() {
        super("/campaigns");
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (!req.is("POST", "/statuses")) {
            return notFound(req);
        }
        if (!API_KEY.equals(req.header("x-api-key"))) {
            return error(401, "invalid x-api-key");
        }
        int before = statuses.size();
        for (JsonNode entry : req.json().path("entry")) {
            for (JsonNode change : entry.path("changes")) {
                change.path("value").path("statuses").forEach(statuses::add);
            }
        }
        return json(200, Map.of("accepted", statuses.size() - before, "total", statuses.size()));
    }
}
