// Stands in for the file storage as FileServiceImpl calls it: POST /storage/upload (bearer token,
// JSON {base64, contentType, folder}) keeps the file and answers payload.path, the URL it serves
// the file back at (GET /storage/files/...).
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Storage extends Stub {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Storage() {
        super("/storage");
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (req.is("GET", "/files/.+")) {
            byte[] file = files.get(req.path().substring("/files/".length()));
            return file == null ? notFound(req) : new Reply(200, "application/octet-stream", file);
        }
        if (!req.is("POST", "/upload")) {
            return notFound(req);
        }
        if (req.bearer() == null) {
            return error(401, "bearer token required");
        }
        JsonNode upload = req.json();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(upload.path("base64").asText());
        } catch (IllegalArgumentException e) {
            return error(400, "base64 is not valid");
        }
        String name = upload.path("folder").asText("files") + "/" + UUID.randomUUID() + "." + upload.path("contentType").asText("bin");
        files.put(name, bytes);
        return json(200, Map.of("payload", Map.of("path", req.base() + prefix + "/files/" + name)));
    }
}
