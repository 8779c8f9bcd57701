/*
 * Base class for the integration tests. It starts an in-memory MongoDB and one MockWebServer in
 * static fields, so every subclass shares them, and it points each outside URL property of the
 * Spring Boot application at that server. The server records each request in SENT and answers it
 * with the first matching override in ANSWERS, or else with standard. Before each test, clean
 * empties all collections, SENT and ANSWERS, so a test registers its overrides with answer only
 * after that. Tests then drive the app through WebTestClient and read the recorded calls back by
 * path prefix.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.Documents.StateConversation;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import static org.awaitility.Awaitility.await;

/**
 * One started service for every test class: MongoDB in process, and every outside HTTP service
 * played by one MockWebServer that answers by path and records what it was sent.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "logging.level.root=WARN")
@AutoConfigureWebTestClient(timeout = "20s")
public abstract class IntegrationTest {

    /**
     * One request the server received: method, path including any query string, body decoded as
     * UTF-8, and the wall-clock millis when it was recorded.
     */
    record Sent(String method, String path, String body, long at) {
        /**
         * Parses the body with the shared mapper; a body that is not JSON throws
         * IllegalStateException with the raw body as its message, so the failing test shows what
         * was sent.
         */
        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new IllegalStateException(body, e);
            }
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    /**
     * Binding with no address picks a free local port; it is read once at class initialisation and
     * put into the Mongo URI in settings.
     */
    static final int MONGO_PORT = MONGO.bind().getPort();
    static final MockWebServer OUTSIDE = new MockWebServer();
    /**
     * The server's threads append and the test thread reads, so a concurrent list is used; entries
     * are in arrival order.
     */
    static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path prefix. The Supplier builds a fresh response on each call. Map iteration order
     * is not fixed, so keep override keys from being prefixes of one another.
     */
    static final Map<String, Supplier<MockResponse>> ANSWERS = new ConcurrentHashMap<>();
    /**
     * Path prefixes that recorded calls are matched on; each one sits under a base URL set in
     * settings.
     */
    static final String WA = "/wa/100200300/messages";
    static final String TOKEN = "/keycloak/token", LOGOUT = "/keycloak/logout";
    static final String QUESTION = "/lhia/marcimex/questionV3", EVENT = "/lhia/purchase/checkActivity";
    static final String FLOW = "/lhiaflow/messages", TSA = "/tsa/channels/";
    /**
     * Sender of every inbound payload, and also the id under which conversation() looks up the
     * StateConversation.
     */
    static final String FROM = "593991234567";
    static final String ATENCION = "45fe8e1646aa61-e0901b1abd129c-68dc0ee3ddd74d";
    static final String COBRANZAS = "6bf1a1f91cd9b8-b7720508e294b9-0d07ec71d2be65";
    /**
     * Set once the server has started; the suppliers in settings and standard read it only later.
     */
    static String base;

    static {
        // The dispatcher is installed before start, so even the first request is recorded and
        // answered by path.
        OUTSIDE.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                // The body is read once, here, and recorded before an answer is chosen, so calls
                // that get an error status are recorded too.
                SENT.add(new Sent(r.getMethod(), path, r.getBody().readUtf8(), System.currentTimeMillis()));
                // Takes the first override whose key prefixes the path. For example, an override
                // on /lhia/transcribir also catches /lhia/transcribir?idioma=es.
                return ANSWERS.entrySet().stream().filter(a -> path.startsWith(a.getKey())).findFirst()
                        .map(a -> a.getValue().get()).orElseGet(() -> standard(path));
            }
        });
        // A static initialiser cannot throw a checked exception, so a failed start is rethrown
        // unchecked.
        try {
            OUTSIDE.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        base = "http://localhost:" + OUTSIDE.getPort();
    }

    /** What each outside service answers unless a test says otherwise. */
    static MockResponse standard(String path) {
        // The id is wamid. plus the number of calls recorded so far, this one included. After a
        // token call and a question call, the WhatsApp send is the third call, so it gets wamid.3.
        if (path.startsWith(WA)) return json("{\"messages\":[{\"id\":\"wamid." + SENT.size() + "\"}]}");
        // substring(4) drops the leading /wa/, so /wa/media-a1 is answered with
        // base/files/media-a1, and the app's download of that URL then hits the /files branch.
        if (path.startsWith("/wa/media")) return json("{\"url\":\"" + base + "/files/" + path.substring(4) + "\"}");
        if (path.startsWith("/files/")) return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody("FILE");
        if (path.startsWith(TOKEN)) return json("{\"access_token\":\"tok\",\"refresh_token\":\"ref\"}");
        if (path.startsWith(QUESTION)) return json("{\"response\":\"Hola, soy Marci\"}");
        if (path.startsWith(EVENT)) return json("{\"success\":true,\"payload\":{\"message\":\"Listo\",\"hasEvent\":false}}");
        if (path.startsWith("/lhia/image/describe")) return json("{\"payload\":\"una moto roja\"}");
        if (path.startsWith("/lhia/transcribir")) return json("{\"transcripcion\":\"quiero una moto\"}");
        if (path.startsWith(TSA)) return json("{\"eventType\":\"new_conversation_opened\"}");
        if (path.startsWith("/storage/upload")) return json("{\"payload\":{\"path\":\"https://storage/ASESOR/f.jpeg\"}}");
        // Every other path, such as logout, close, flow or campaigns, gets 200 with a plain ok
        // body and no content type.
        return new MockResponse().setBody("ok");
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Spring reads these before the context starts; by then the static initialiser has already set
     * base and MONGO_PORT.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry r) {
        r.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_PORT + "/tws2");
        r.add("whatsapp.api.url", () -> base + "/wa");
        r.add("botpress.webhook.whatsapp", () -> base + "/botpress/whatsapp");
        r.add("botpress.webhook.web", () -> base + "/botpress/web");
        r.add("lhia.keycloak", () -> base + "/keycloak");
        r.add("lhiaMarcimex.api.sendmessages", () -> base + "/lhia");
        // This URL carries a query string, so the recorded path includes it, and prefix matching
        // on /lhia/transcribir still works.
        r.add("lhia.api.transcription.url", () -> base + "/lhia/transcribir?idioma=es");
        r.add("lhiaflow.api.sendmessages", () -> base + FLOW);
        // Placeholders in braces are passed through as literal text for the app to expand.
        r.add("hiper.api.url.close-conversation", () -> base + "/hiper/rooms/{room_id}/close");
        r.add("tsa.api.url.messages", () -> base + TSA + "{channel}/messages");
        r.add("tsa.api.close.conversation.url", () -> base + "/tsa/accounts/{accountId}/conversations/{identifier}/close");
        r.add("tsa.api.report.time.response.url", () -> base + "/tsa/reports/schedules");
        r.add("tsa.api.schedules.url", () -> base + "/tsa/schedules");
        r.add("tsa.api.agent.inbox.url", () -> base + "/tsa/agents");
        r.add("campanas.api.notificacion", () -> base + "/campaigns/statuses");
        r.add("url.api.file", () -> base + "/storage/upload");
    }

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected ReactiveMongoTemplate mongo;

    @BeforeEach
    void clean() {
        // An empty Query removes every document while keeping the collections; blockLast makes all
        // removals finish before the test body runs.
        mongo.getCollectionNames().flatMap(name -> mongo.remove(new Query(), name)).blockLast();
        // These statics outlive a single test, so clearing them keeps one test's calls and
        // overrides out of the next.
        SENT.clear();
        ANSWERS.clear();
    }

    /** The next calls under this path get this JSON answer. */
    static void answer(String path, String body) {
        // Replaces any earlier override under the same key, and it lasts until the next clean, not
        // just for one call.
        ANSWERS.put(path, () -> json(body));
    }

    static void answer(String path, int status) {
        // Every call under the path gets this status with a fixed error JSON body and no content
        // type.
        ANSWERS.put(path, () -> new MockResponse().setResponseCode(status).setBody("{\"error\":\"refused\"}"));
    }

    /** What the outside services were sent under this path, oldest first. */
    static List<Sent> sent(String path) {
        // Prefix match: sent(TSA) returns calls to every TSA channel, not just one.
        return SENT.stream().filter(s -> s.path().startsWith(path)).toList();
    }

    /** Waits for detached chains until this many calls under the path were made. */
    static List<Sent> awaitSent(String path, int count) {
        // Polls until at least count matching calls exist and fails after 10 seconds. It returns
        // all matches, which can be more than count.
        await().atMost(Duration.ofSeconds(10)).until(() -> sent(path).size() >= count);
        return sent(path);
    }

    /** A WhatsApp webhook payload with one message of this type from FROM. */
    static String inbound(String type, String content) {
        // content is a raw JSON member spliced in after the type field. FROM fills both wa_id and
        // from, and the profile name is fixed.
        return """
                {"object":"whatsapp_business_account","entry":[{"id":"1","changes":[{"field":"messages","value":{
                "messaging_product":"whatsapp","contacts":[{"profile":{"name":"Ana"},"wa_id":"%s"}],
                "messages":[{"from":"%s","id":"wamid.in","type":"%s",%s}]}}]}]}""".formatted(FROM, FROM, type, content);
    }

    static String text(String body) {
        // The body is inserted without escaping, so it must not contain quotes or backslashes.
        return inbound("text", "\"text\":{\"body\":\"" + body + "\"}");
    }

    WebTestClient.ResponseSpec post(String uri, String json) {
        // exchange performs the request; the caller asserts on the returned spec.
        return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(json).exchange();
    }

    StateConversation conversation() {
        // Blocks until the lookup finishes and returns null when no state is stored for FROM.
        return mongo.findById(FROM, StateConversation.class).block();
    }

    <T> List<T> all(Class<T> type) {
        return mongo.findAll(type).collectList().block();
    }

    <T> T save(T document) {
        return mongo.save(document).block();
    }
}
