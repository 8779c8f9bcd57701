// Stands in for Keycloak, the sign-in service LHIA uses, as ApiLhia calls it: POST /token (password
// grant, form) issues random access and refresh tokens; POST /logout revokes the session of a
// refresh token.
package stubs;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Keycloak extends Stub {

    private final SecureRandom random = new SecureRandom();
    /** Active sessions: refresh token -> access token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Keycloak() {
        super("/keycloak");
    }

    @Override
    Reply answer(Req req) {
        Map<String, String> form = req.form();
        if (req.is("POST", "/token")) {
            if (!"password".equals(form.get("grant_type")) || form.getOrDefault("username", "").isEmpty()) {
                return json(400, Map.of("error", "invalid_grant"));
            }
            String access = token(), refresh = token();
            sessions.put(refresh, access);
            return json(200, Map.of("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", 300));
        }
        if (req.is("POST", "/logout")) {
            return sessions.remove(form.getOrDefault("refresh_token", "")) != null ? new Reply(204, "text/plain", new byte[0])
                    : json(400, Map.of("error", "invalid_grant", "error_description", "session not active"));
        }
        return notFound(req);
    }

    /** True while the access token belongs to a session not yet signed out. */
    boolean active(String accessToken) {
        return accessToken != null && sessions.containsValue(accessToken);
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
