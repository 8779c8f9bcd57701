// Stands in for Hiper PBX as HiperApiServiceImpl calls it: PUT /hiper/rooms/{room_id}/close with a
// bearer token closes a room; a room closes once.
package stubs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Hiper extends Stub {

    private final Set<String> closed = ConcurrentHashMap.newKeySet();

    Hiper() {
        super("/hiper");
    }

    @Override
    Reply answer(Req req) {
        if (!req.is("PUT", "/rooms/[^/]+/close")) {
            return notFound(req);
        }
        if (req.bearer() == null) {
            return error(401, "bearer token required");
        }
        String room = req.part(2);
        return closed.add(room) ? json(200, Map.of("room_id", room, "status", "closed"))
                : error(409, "room " + room + " is already closed");
    }
}
