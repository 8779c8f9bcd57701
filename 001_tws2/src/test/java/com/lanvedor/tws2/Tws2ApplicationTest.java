package com.lanvedor.tws2;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import java.net.InetSocketAddress;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Tws2ApplicationTest {

    static MongoServer mongo = new MongoServer(new MemoryBackend());
    static InetSocketAddress address = mongo.bind();

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + address.getPort() + "/tws2");
    }

    @AfterAll
    static void stop() {
        mongo.shutdown();
    }

    @Autowired
    WebTestClient client;

    @Test
    void answers() {
        client.get().uri("/api/test").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("success");
    }
}
