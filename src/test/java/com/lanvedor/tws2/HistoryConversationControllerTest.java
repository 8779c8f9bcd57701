/*
 * Exercises the history-conversation endpoints with form posts for listing and reports and JSON
 * posts for migration. Conversations and items are seeded directly with chosen update and creation
 * times, and the replies are checked for order, paging fields and counts.
 */
package com.lanvedor.tws2;

import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;

import java.time.LocalDateTime;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/** /history-conversation: paged lists, imports and day reports. */
class HistoryConversationControllerTest extends IntegrationTest {

    /**
     * Takes name/value pairs in order, so an odd number of strings throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1]; every call also asserts a 200 before
     * returning the body for JSON checks.
     */
    WebTestClient.BodyContentSpec form(String uri, String... pairs) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        return client.post().uri("/history-conversation/" + uri).body(BodyInserters.fromFormData(form))
                .exchange().expectStatus().isOk().expectBody();
    }

    /**
     * Sets updatedAt hoursAgo before now, so a smaller number makes a newer conversation for the
     * ordering tests.
     */
    void conversation(String idPlatform, int hoursAgo) {
        HistoryConversation conversation = new HistoryConversation(idPlatform, "Ana", "whatsapp");
        conversation.setUpdatedAt(LocalDateTime.now().minusHours(hoursAgo));
        save(conversation);
    }

    /**
     * The message is the role and timestamp joined by a space, such as "USER 2024-05-01T10:00:00",
     * and createdAt is parsed from the same ISO string.
     */
    void item(String idPlatform, String rol, String createdAt) {
        save(new HistoryConversationItem(idPlatform, "whatsapp", rol + " " + createdAt, rol, "LHIA", "Ana",
                LocalDateTime.parse(createdAt)));
    }

    @Test
    void conversationsArePagedNewestFirst() {
        conversation("593990000001", 3);
        conversation("593990000002", 2);
        conversation("593990000003", 1);

        // Without sortDirection the newest updatedAt comes first, giving 003 then 002; three
        // conversations at size 2 make two pages, so page 0 is not last.
        form("conversation", "page", "0", "size", "2")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000003", "593990000002"))
                .jsonPath("$.totalElements").isEqualTo(3).jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
        // Ascending order is 001, 002, 003, so page 1 at size 2 holds only 003 and is the last
        // page.
        form("conversation", "page", "1", "size", "2", "sortDirection", "asc")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000003"))
                .jsonPath("$.last").isEqualTo(true);
    }

    @Test
    void conversationsFilteredByIdArePaged() {
        conversation("593990000001", 3);
        conversation("593990000003", 2);
        conversation("593980000002", 1);

        // The filter matches 593990000001 and 593990000003 but not 593980000002; newest first at
        // size 1 puts 003 alone on page 0 of two.
        form("conversation", "filterValue", "59399", "size", "1")
                .jsonPath("$.content[*].idPlatform").isEqualTo(List.of("593990000003"))
                .jsonPath("$.totalElements").isEqualTo(2).jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
    }

    @Test
    void anEmptyFormUsesTheDefaults() {
        conversation("593990000001", 1);

        // A form with no fields falls back to page 0 and size 10.
        form("conversation").jsonPath("$.page").isEqualTo(0).jsonPath("$.size").isEqualTo(10)
                .jsonPath("$.totalElements").isEqualTo(1);
    }

    @Test
    void itemsOfOneConversationArePaged() {
        item("A", "USER", "2024-05-01T10:00:00");
        item("A", "LHIA", "2024-05-01T10:01:00");
        item("A", "USER", "2024-05-01T10:02:00");
        item("B", "USER", "2024-05-01T10:00:30");

        // Only A's three items count; ascending by createdAt gives USER at 10:00 then LHIA at
        // 10:01, and B's item at 10:00:30 is left out.
        form("conversation-item", "idPlatform", "A", "size", "2", "sortDirection", "asc")
                .jsonPath("$.content[*].rol").isEqualTo(List.of("USER", "LHIA"))
                .jsonPath("$.totalElements").isEqualTo(3).jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);
    }

    @Test
    void migrationImportsTheConversationAndItsItems() {
        // createdAt uses the dd-MM-yyyy HH:mm:ss form, so 01-02-2024 is read as 1 February; no
        // type is given, yet both stored items are expected with type text.
        String item = """
                {"idPlatform":"%s","platform":"whatsapp","nick":"Ana","message":"hola","rol":"USER",
                 "messageTypeMode":"LHIA","createdAt":"01-02-2024 10:00:00"}""".formatted(FROM);
        post("/history-conversation/migrate-conversation", """
                {"conversation":{"idPlatform":"%s","nick":"Ana","platform":"whatsapp"},"items":[%s]}""".formatted(FROM, item))
                .expectStatus().isOk();
        // Importing a second item for the same platform must not add a conversation: one
        // HistoryConversation remains, holding both items.
        post("/history-conversation/migrate-messages", "{\"items\":[%s]}".formatted(item.replace("hola", "chao")))
                .expectStatus().isOk();

        assertThat(all(HistoryConversation.class)).extracting(HistoryConversation::getIdPlatform, HistoryConversation::getNick)
                .containsExactly(tuple(FROM, "Ana"));
        assertThat(all(HistoryConversationItem.class))
                .extracting(HistoryConversationItem::getMessage, HistoryConversationItem::getType, HistoryConversationItem::getCreatedAt)
                .containsExactlyInAnyOrder(tuple("hola", "text", LocalDateTime.parse("2024-02-01T10:00:00")),
                        tuple("chao", "text", LocalDateTime.parse("2024-02-01T10:00:00")));
    }

    @Test
    void messagesPerDayAndTheReportCountTheRange() {
        item("A", "USER", "2024-05-01T10:00:00");
        item("A", "LHIA", "2024-05-01T10:01:00");
        item("B", "ASESOR", "2024-05-03T11:00:00");
        item("B", "USER", "2024-04-30T11:00:00");

        // Both end days are included: the 30 April item is dropped, 1 May counts 2, 3 May counts
        // 1, and 2 May has no items and is absent rather than zero.
        form("messages-for-day", "startDate", "2024-05-01", "endDate", "2024-05-03")
                .jsonPath("$[*].date").isEqualTo(List.of("2024-05-01", "2024-05-03"))
                .jsonPath("$[*].count").isEqualTo(List.of(2, 1));
        // Over the same range the report counts one item each for the bot (LHIA), advisor and user
        // roles, and 2 for userSession, matching the two platforms A and B that have items in
        // range.
        form("report-information", "startDate", "2024-05-01", "endDate", "2024-05-03")
                .jsonPath("$.userSession").isEqualTo(2).jsonPath("$.messagesBot").isEqualTo(1)
                .jsonPath("$.messagesAssessor").isEqualTo(1).jsonPath("$.messagesUser").isEqualTo(1);
    }
}
