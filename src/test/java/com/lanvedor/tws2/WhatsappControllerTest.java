/*
 * Drives the /api routes end to end against the running application. Each test seeds documents
 * with save, calls a route through post or client, then checks two things: the outbound requests
 * that sent(path) recorded for a stub endpoint, and the documents that all(type) and
 * conversation() read back. answer(path, ...) sets beforehand what a stub endpoint replies, either
 * a status to force a failure or a JSON body to hand back. Outbound numbers and conversation ids
 * are compared against FROM from IntegrationTest. Campaign records are polled with await because
 * they may appear only after the response.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Documents.ImagenModel;
import com.lanvedor.tws2.Documents.ResponseModel;
import com.lanvedor.tws2.Documents.StateConversation;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

/** The /api routes, with the 404 and 500 answers of the exception handler. */
class WhatsappControllerTest extends IntegrationTest {

    static String hiper(String channel, String type, String text) {
        return """
                {"conversationId":"%s","roomId":"room1","channel":"%s","type":"%s",
                 "payload":{"text":"%s","url":"https://hiper/f.jpg"}}""".formatted(FROM, channel, type, text);
    }

    /**
     * A template list in the upstream shape with two approved entries: t1 has a BODY component
     * with a placeholder and an example value, and t2 has no components. The template tests serve
     * it from the stubbed message_templates endpoint.
     */
    static String templates() {
        return """
                {"data":[{"id":"t1","name":"promo","language":"es","status":"APPROVED","category":"MARKETING",
                 "components":[{"type":"BODY","text":"Hola {{1}}","example":{"body_text":[["Ana"]]}}]},
                 {"id":"t2","name":"cuota","language":"es","status":"APPROVED","category":"UTILITY","components":[]}]}""";
    }

    /**
     * Builds an unsaved campaign for FROM. The canal, send flag and creation time are the fields
     * the incident and count routes filter or group on.
     */
    static CampaignModel campaign(String canal, boolean send, LocalDateTime at) {
        CampaignModel campaign = new CampaignModel();
        campaign.setConversationId(FROM);
        campaign.setMessageTemplate("Promo motos");
        campaign.setCanal(canal);
        campaign.setSend(send);
        campaign.setCreatedAt(at);
        return campaign;
    }

    @Test
    void advisorTextGoesToWhatsappAndKeepsTheChatWithTheAdvisor() {
        // Starts in NORMAL so the test shows that an advisor message alone moves the chat to
        // ASESOR.
        save(new StateConversation(FROM, "NORMAL", ATENCION));

        post("/api/asesor", hiper("whatsapp", "text", "Hola, soy tu asesor")).expectStatus().isOk();

        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo("Hola, soy tu asesor");
        // containsExactly also proves that exactly one history item was written for the reply.
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getRol, HistoryConversationItem::getMessage)
                .containsExactly(tuple("ASESOR", "Hola, soy tu asesor"));
        assertThat(conversation().getStateConversation()).isEqualTo("ASESOR");
    }

    @Test
    void advisorMediaGoesWithItsKindAndCaption() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));

        // The three posts carry empty text. The expected captions show that the caption falls back
        // to a word per kind: image gives "imagen", video gives "video", and file goes out as type
        // "document" with caption "document".
        post("/api/asesor", hiper("whatsapp", "image", "")).expectStatus().isOk();
        post("/api/asesor", hiper("whatsapp", "video", "")).expectStatus().isOk();
        post("/api/asesor", hiper("whatsapp", "file", "")).expectStatus().isOk();

        assertThat(sent(WA)).extracting(s -> s.json().get("type").asText(), s -> s.json().findPath("caption").asText(),
                s -> s.json().findPath("link").asText())
                .containsExactly(tuple("image", "imagen", "https://hiper/f.jpg"), tuple("video", "video", "https://hiper/f.jpg"),
                        tuple("document", "document", "https://hiper/f.jpg"));
        assertThat(all(HistoryConversationItem.class)).hasSize(3);
    }

    @Test
    void webChannelGoesToBotpressWeb() {
        // No state is seeded and the channel is upper case "WEB". The message still reaches the
        // web webhook, is recorded once in history and never reaches WhatsApp.
        post("/api/asesor", hiper("WEB", "text", "Hola desde la web")).expectStatus().isOk();

        assertThat(sent("/botpress/web").get(0).json().at("/payload/text").asText()).isEqualTo("Hola desde la web");
        assertThat(all(HistoryConversationItem.class)).hasSize(1);
        assertThat(sent(WA)).isEmpty();
    }

    @Test
    void redirectToTsaMovesTheChatAndClosesTheHiperRoom() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));
        save(new HistoryConversation(FROM, "Ana", "whatsapp"));
        save(new HistoryConversationItem(FROM, "whatsapp", "Quiero una moto", "USER", "ASESOR", "Ana"));

        // This exact text is a command, not a message. The expected results are a call to TSA for
        // TWS-VENTAS carrying the stored nick and the history quoted as "> **USER:** ...", state
        // THINKAGENT with callback TWS-VENTAS, and one close call for room1. Nothing is sent to
        // WhatsApp.
        post("/api/asesor", hiper("whatsapp", "text", "redirect_conversation_to_tsa_ventas")).expectStatus().isOk();

        JsonNode tsa = sent(TSA + "TWS-VENTAS/messages").get(0).json();
        assertThat(tsa.get("nick").asText()).isEqualTo("Ana");
        assertThat(tsa.at("/payload/content").asText()).contains("> **USER:** Quiero una moto");
        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("THINKAGENT", "TWS-VENTAS");
        assertThat(sent("/hiper/rooms/room1/close")).hasSize(1);
        assertThat(sent(WA)).isEmpty();
    }

    @Test
    void redirectToTsaOfAConversationWithoutNickSendsUser() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));
        // With a null nick in both the conversation and its item, the TSA request falls back to
        // the nick "User".
        save(new HistoryConversation(FROM, null, "whatsapp"));
        save(new HistoryConversationItem(FROM, "whatsapp", "Quiero una moto", "USER", "ASESOR", null));

        post("/api/asesor", hiper("whatsapp", "text", "redirect_conversation_to_tsa_ventas")).expectStatus().isOk();

        assertThat(sent(TSA + "TWS-VENTAS/messages").get(0).json().get("nick").asText()).isEqualTo("User");
    }

    @Test
    void closedChatReturnsToNormalOnlyFromAnAdvisor() {
        save(new StateConversation(FROM, "ASESOR", COBRANZAS));
        // From ASESOR under COBRANZAS, the closing phrase resets the chat to NORMAL under ATENCION
        // and is also delivered to the customer, giving one WhatsApp send.
        post("/api/asesor", hiper("whatsapp", "text", "El chat fue cerrado")).expectStatus().isOk();

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", ATENCION);
        assertThat(sent(WA)).hasSize(1);

        // Saved again for FROM in THINKAGENT. The same phrase now changes nothing and sends
        // nothing, because sent(WA) accumulates over the test and stays at 1.
        save(new StateConversation(FROM, "THINKAGENT", "TWS-VENTAS"));
        post("/api/asesor", hiper("whatsapp", "text", "El chat fue cerrado")).expectStatus().isOk();

        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
        assertThat(sent(WA)).hasSize(1);
    }

    @Test
    void testAnswersSuccess() {
        client.get().uri("/api/test").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("success");
    }

    @Test
    void sendMessageChecksTheStateThenSends() {
        // No state exists beforehand, so the route creates NORMAL with callback TWS-ATENCION
        // before sending, and stores the origin "hiper" as the response's from.
        post("/api/send-message", """
                {"phoneNumber":"%s","message":"Tu pedido salió","channel":"whatsapp","origin":"hiper"}""".formatted(FROM))
                .expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("success");

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", "TWS-ATENCION");
        assertThat(all(ResponseModel.class)).extracting(ResponseModel::getFrom).containsExactly("hiper");
        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo("Tu pedido salió");
    }

    @Test
    void sendMessageWithTheClosedPhraseResetsTheChat() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-VENTAS"));

        // A leading space, lower case and the channel "WhatsApp" still match the closing phrase.
        // Unlike /api/asesor, this route resets THINKAGENT to NORMAL.
        post("/api/send-message", """
                {"phoneNumber":"%s","message":" el chat fue cerrado","channel":"WhatsApp","origin":"hiper"}""".formatted(FROM))
                .expectStatus().isOk();

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", "TWS-ATENCION");
        assertThat(sent(WA)).hasSize(1);
    }

    @Test
    void sendMessageRefusedByWhatsappAnswersTheErrorBody() {
        // Forces the WhatsApp endpoint to answer 500. The body omits channel and origin, so those
        // are optional, and the failure comes back as a 5xx with status "error".
        answer(WA, 500);

        post("/api/send-message", "{\"phoneNumber\":\"%s\",\"message\":\"Hola\"}".formatted(FROM))
                .expectStatus().is5xxServerError().expectBody().jsonPath("$.status").isEqualTo("error");
    }

    @Test
    void sendRoutesSendEachKind() {
        // One body serves all three media routes. The sends are recorded in post order, so index 1
        // is the image and carries the caption.
        String file = "{\"phoneNumber\":\"%s\",\"fileUrl\":\"https://f/1\",\"caption\":\"mira\"}".formatted(FROM);

        post("/api/sendText", "{\"phoneNumber\":\"%s\",\"message\":\"Hola\"}".formatted(FROM))
                .expectBody(String.class).isEqualTo("Text message sent successfully!");
        post("/api/sendImage", file).expectBody(String.class).isEqualTo("Image message sent successfully!");
        post("/api/sendVideo", file).expectBody(String.class).isEqualTo("Video message sent successfully!");
        post("/api/sendDocument", file).expectBody(String.class).isEqualTo("Document message sent successfully!");

        assertThat(sent(WA)).extracting(s -> s.json().get("type").asText())
                .containsExactly("text", "image", "video", "document");
        assertThat(sent(WA).get(1).json().at("/image/caption").asText()).isEqualTo("mira");
    }

    @Test
    void templatesAreListedAndOneShowsItsImage() {
        // Templates come from the upstream list in its order with components kept. The
        // single-template route adds fileUrl from the ImagenModel saved under the same id, here
        // t2.
        answer("/wa/400500600/message_templates", templates());
        save(new ImagenModel("t2", "https://img/t2.jpg"));

        client.get().uri("/api/templates").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[*].name").isEqualTo(List.of("promo", "cuota"))
                .jsonPath("$[0].components[0].text").isEqualTo("Hola {{1}}");
        client.get().uri("/api/templates/t2").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.name").isEqualTo("cuota")
                .jsonPath("$.fileUrl").isEqualTo("https://img/t2.jpg");
    }

    @Test
    void unknownTemplateIsNotFound() {
        answer("/wa/400500600/message_templates", templates());

        // An id missing from the upstream list becomes a 404 whose message names the id.
        client.get().uri("/api/templates/t9").exchange().expectStatus().isNotFound().expectBody()
                .jsonPath("$.message").isEqualTo("Template not found: t9");
    }

    @Test
    void sendTemplateSendsItAndMarksTheCampaign() {
        // The local number "099 123 4567" is sent "to" FROM; the refused-template test maps
        // "+593991234567" to FROM too. The header URL becomes the image parameter of component 0
        // and the body values the text parameters of component 1. canal "3" selects TWS-VENTAS
        // with state CAMPANA.
        post("/api/send-template", """
                {"number":"099 123 4567","templateName":"promo","language":"es","header":"https://img/p.jpg","body":["Ana"],
                 "template":"Hola Ana, tenemos motos","categoria":"MARKETING","canal":"3"}""").expectStatus().isOk();

        JsonNode wa = sent(WA).get(0).json();
        assertThat(wa.get("to").asText()).isEqualTo(FROM);
        assertThat(wa.at("/template/language/code").asText()).isEqualTo("es");
        assertThat(wa.at("/template/components/0/parameters/0/image/link").asText()).isEqualTo("https://img/p.jpg");
        assertThat(wa.at("/template/components/1/parameters/0/text").asText()).isEqualTo("Ana");
        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("CAMPANA", "TWS-VENTAS");
        // History keeps the rendered template text, not the template name.
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getMessage)
                .containsExactly("Hola Ana, tenemos motos");
        await().untilAsserted(() -> assertThat(all(CampaignModel.class)).singleElement()
                .extracting(CampaignModel::getMessageTemplate, CampaignModel::getCanal, CampaignModel::getSend)
                .containsExactly("Hola Ana, tenemos motos", "TWS-VENTAS", true));
    }

    @Test
    void refusedTemplateRecordsAnIncident() {
        // With WhatsApp answering 400 the route fails with a 5xx. A campaign is still recorded
        // with send false, canal "1" becomes ATENCION, and no conversation state is created.
        answer(WA, 400);

        post("/api/send-template", """
                {"number":"+593991234567","templateName":"promo","language":"es","template":"Hola","categoria":"MARKETING","canal":"1"}""")
                .expectStatus().is5xxServerError();

        await().untilAsserted(() -> assertThat(all(CampaignModel.class)).singleElement()
                .extracting(CampaignModel::getConversationId, CampaignModel::getCanal, CampaignModel::getSend)
                .containsExactly(FROM, ATENCION, false));
        assertThat(all(StateConversation.class)).isEmpty();
    }

    @Test
    void analyticsAsksTheRangeInEpochSeconds() {
        // Registered by path prefix, because the analytics request carries its fields in the query
        // string.
        answer("/wa/400500600?", "{\"id\":\"400500600\",\"conversation_analytics\":{\"data\":[{\"data_points\":[{\"start\":1704067200,\"conversation\":5,\"cost\":0.25}]}]}}");

        post("/api/analytics-conversation", "{\"fecha_inicio\":\"2024-01-01\",\"fecha_fin\":\"2024-01-31\"}")
                .expectStatus().isOk().expectBody()
                .jsonPath("$.conversation_analytics.data[0].data_points[0].conversation").isEqualTo(5);

        // The query is URL-encoded, so it is decoded before matching. Worked numbers: 2024-01-01
        // gives 1704067200, and 2024-01-31 gives 1704067200 + 30 × 86400 = 1706659200. That is the
        // start of the end day in UTC, not its end.
        assertThat(URLDecoder.decode(sent("/wa/400500600?").get(0).path(), StandardCharsets.UTF_8))
                .contains("conversation_analytics.start(1704067200).end(1706659200).granularity(DAILY)");
    }

    @Test
    void incidentsShowChannelTitles() {
        // Only unsent campaigns count as incidents, so the sent ATENCION one is left out.
        // COBRANZAS is shown by its title, and an unknown canal "OTRO" passes through unchanged.
        save(campaign(COBRANZAS, false, LocalDateTime.now()));
        save(campaign("OTRO", false, LocalDateTime.now()));
        save(campaign(ATENCION, true, LocalDateTime.now()));

        client.get().uri("/api/conversations-incidents").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[*].canal").isEqualTo(List.of("COBRANZAS", "OTRO"));
    }

    @Test
    void imageUrlIsStoredAndRead() {
        // The GET answers the stored URL as a plain string, not JSON.
        post("/api/imagen-url", "{\"idImagen\":\"t1\",\"urlImagen\":\"https://img/1.jpg\"}").expectStatus().isOk();

        client.get().uri("/api/imagen-url/t1").exchange().expectStatus().isOk()
                .expectBody(String.class).isEqualTo("https://img/1.jpg");
    }

    @Test
    void campaignsCountFillsMissingDaysWithZero() {
        // Two campaigns on 03-01, one sent and one not, both count, so totals ignore the send
        // flag. The one on 03-05 lies past endDate. Both range ends are inclusive: 03-01 to 03-04
        // gives four days, and 03-02 and 03-04 are filled with 0.
        save(campaign(ATENCION, true, LocalDateTime.parse("2024-03-01T12:00:00")));
        save(campaign(ATENCION, false, LocalDateTime.parse("2024-03-01T13:00:00")));
        save(campaign(ATENCION, true, LocalDateTime.parse("2024-03-03T12:00:00")));
        save(campaign(ATENCION, true, LocalDateTime.parse("2024-03-05T12:00:00")));

        post("/api/campaigns-count", "{\"initDate\":\"2024-03-01\",\"endDate\":\"2024-03-04\"}")
                .expectStatus().isOk().expectBody()
                .jsonPath("$[*].date").isEqualTo(List.of("2024-03-01", "2024-03-02", "2024-03-03", "2024-03-04"))
                .jsonPath("$[*].total").isEqualTo(List.of(2, 0, 1, 0));
    }

    @Test
    void campaignsCountWithoutDatesIsAServerError() {
        // With no dates the route fails, and the exception handler turns that into code 500 with
        // its generic message.
        post("/api/campaigns-count", "{}").expectStatus().isEqualTo(500).expectBody()
                .jsonPath("$.code").isEqualTo(500)
                .jsonPath("$.message").isEqualTo("Ha ocurrido un error, no se logró culminar el proceso.");
    }
}
