/*
 * Exercises the routes under /webhook: the verification GET, inbound WhatsApp messages and
 * delivery statuses, the forwarding and acknowledgement routes, the advisor request route and the
 * TSA agent callback. Tests that start from an existing conversation save a StateConversation
 * first, post one payload, then check the stored state, the history items and the recorded outside
 * calls. The TSA agent payloads come from tsa, whose id is FROM, so they land on the saved
 * conversation.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Documents.StateConversation;
import com.lanvedor.tws2.utils.StatusUtil;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

/** /webhook, its hook, test, sales advisor and TSA callback routes. */
class WebhookControllerTest extends IntegrationTest {

    /**
     * Fixed nick and agent; content is spliced in raw, so it must not contain quotes.
     */
    static String tsa(String type, String content) {
        return """
                {"id":"%s","type":"message","nick":"Ana","agentUsername":"ana@tws.ec",
                 "payload":{"type":"%s","content":"%s"}}""".formatted(FROM, type, content);
    }

    @Test
    void verifyAnswersTheChallenge() {
        // The challenge is echoed back as the body only when the token matches the one the app
        // expects.
        client.get().uri("/webhook?hub.verify_token=tws2-verify&hub.challenge=1158201444").exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("1158201444");
    }

    @Test
    void verifyRefusesAWrongToken() {
        // A wrong token gets 403 with a fixed text.
        client.get().uri("/webhook?hub.verify_token=otro&hub.challenge=1158201444").exchange()
                .expectStatus().isForbidden().expectBody(String.class).isEqualTo("Error de verificación");
    }

    @Test
    void textGoesToLhiaAndItsReplyToWhatsapp() {
        // A first message creates the state NORMAL with TWS-ATENCION and asks LHIA with the sender
        // as idPlatform.
        post("/webhook", text("hola")).expectStatus().isOk();

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", "TWS-ATENCION");
        JsonNode question = sent(QUESTION).get(0).json();
        assertThat(question.get("question").asText()).isEqualTo("hola");
        assertThat(question.get("idPlatform").asText()).isEqualTo(FROM);
        assertThat(sent(WA)).singleElement().extracting(s -> s.json().at("/text/body").asText())
                .isEqualTo("Hola, soy Marci");
        assertThat(all(HistoryConversationItem.class))
                .extracting(HistoryConversationItem::getRol, HistoryConversationItem::getMessage)
                .containsExactlyInAnyOrder(tuple("LHIA", "Hola, soy Marci"), tuple("USER", "hola"));
        assertThat(sent(LOGOUT)).hasSize(1);
        assertThat(sent("/campaigns")).isEmpty();
    }

    @Test
    void deliveryStatusesGoToTheCampaignsApi() {
        // A payload with statuses only is forwarded whole to the campaigns path; no state is
        // created and LHIA is not asked.
        post("/webhook", """
                {"object":"whatsapp_business_account","entry":[{"id":"1","changes":[{"field":"messages","value":{
                "messaging_product":"whatsapp","statuses":[{"id":"wamid.9","status":"delivered"}]}}]}]}""")
                .expectStatus().isOk();

        assertThat(sent("/campaigns/statuses")).singleElement()
                .extracting(s -> s.json().at("/entry/0/changes/0/value/statuses/0/status").asText())
                .isEqualTo("delivered");
        assertThat(all(StateConversation.class)).isEmpty();
        assertThat(sent(QUESTION)).isEmpty();
    }

    @Test
    void hookIsForwardedToBotpress() {
        // The body goes unchanged to the WhatsApp bot path.
        post("/webhook/hook", "{\"entry\":[7]}").expectStatus().isOk();

        assertThat(sent("/botpress/whatsapp")).singleElement()
                .extracting(s -> s.json().at("/entry/0").asInt()).isEqualTo(7);
    }

    @Test
    void testCallbackIsOnlyAcknowledged() {
        // This route makes no outside call at all.
        post("/webhook/test", "{\"a\":1}").expectStatus().isOk();

        assertThat(SENT).isEmpty();
    }

    @Test
    void apiStatusGoesToTheSalesAdvisorAndTellsTheUser() {
        // The given callbackId is ignored: the flow call is expected to carry TWS-VENTAS.
        post("/webhook/sendMessageToAsesorFromApiStatus", """
                {"conversationChatId":"%s","nick":"Ana","channel":"whatsapp","callbackId":"otro",
                 "type":"text","message":"Quiero comprar"}""".formatted(FROM)).expectStatus().isOk();

        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("callbackId").asText()).isEqualTo("TWS-VENTAS");
        assertThat(flow.get("message").asText()).isEqualTo("Quiero comprar");
        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo(StatusUtil.MSG_SOLICITUD_ASESOR);
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getMessage)
                .containsExactly("Quiero comprar");
    }

    @Test
    void tsaAgentTextGoesToWhatsappWithHistory() {
        save(new StateConversation(FROM, "NORMAL", "TWS-ATENCION"));

        // The response body is the WhatsApp message id from standard, which the app stores in the
        // history item.
        String metaId = post("/webhook/tsa", tsa("text", "Hola, soy Ana")).expectStatus().isOk()
                .expectBody(String.class).returnResult().getResponseBody();

        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo("Hola, soy Ana");
        // An agent reply moves a NORMAL chat to THINKAGENT.
        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
        assertThat(all(HistoryConversationItem.class)).singleElement()
                .extracting(HistoryConversationItem::getRol, HistoryConversationItem::getAgentUsername,
                        HistoryConversationItem::getMessageMetaId)
                .containsExactly("THINKAGENT", "ana@tws.ec", metaId);
        assertThat(metaId).startsWith("wamid.");
    }

    @Test
    void tsaAgentImageGoesAsImage() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-ATENCION"));

        // The image type is sent as a WhatsApp image, and its history entry takes the markdown
        // image form.
        post("/webhook/tsa", tsa("image", "https://tsa/foto.jpg")).expectStatus().isOk();

        assertThat(sent(WA).get(0).json().at("/image/link").asText()).isEqualTo("https://tsa/foto.jpg");
        assertThat(all(HistoryConversationItem.class).get(0).getMessage())
                .startsWith("![Imagen ").endsWith("](https://tsa/foto.jpg)");
    }

    @Test
    void ratingPromptEndsTheChatUnlessAnAdvisorHasIt() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-ATENCION"));
        // In THINKAGENT, the rating prompt is sent and the chat goes back to NORMAL.
        post("/webhook/tsa", tsa("text", "Por favor califica esta conversación")).expectStatus().isOk();

        assertThat(sent(WA)).hasSize(1);
        assertThat(conversation().getStateConversation()).isEqualTo("NORMAL");
        assertThat(all(HistoryConversationItem.class)).singleElement().extracting(HistoryConversationItem::getMessage)
                .isEqualTo("Por favor califica esta conversación");

        // Saving under the same id replaces the state. In ASESOR the prompt is not sent, so the
        // WhatsApp count stays at 1, and the state stays ASESOR.
        save(new StateConversation(FROM, "ASESOR", COBRANZAS));
        post("/webhook/tsa", tsa("text", "Por favor califica esta conversación")).expectStatus().isOk();

        assertThat(sent(WA)).hasSize(1);
        assertThat(conversation().getStateConversation()).isEqualTo("ASESOR");
    }

    @Test
    void deletedMessageNoticeIsNotSent() {
        save(new StateConversation(FROM, "NORMAL", "TWS-ATENCION"));

        // The notice is not sent, yet a history item with a meta id is stored and the state
        // becomes THINKAGENT.
        post("/webhook/tsa", tsa("text", "Este mensaje se ha eliminado")).expectStatus().isOk();

        assertThat(sent(WA)).isEmpty();
        assertThat(all(HistoryConversationItem.class)).singleElement()
                .extracting(HistoryConversationItem::getMessageMetaId).isNotNull();
        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
    }

    @Test
    void tsaRedirectMovesTheChatToHiperAndClosesItInTsa() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-ATENCION"));
        // This USER history line is expected to appear, quoted, in the message sent to the flow
        // path.
        save(new HistoryConversationItem(FROM, "whatsapp", "Quiero pagar mi cuota", "USER", "THINKAGENT", "Ana"));

        post("/webhook/tsa", tsa("text", "redirect_conversation_to_hiper_cobranzas")).expectStatus().isOk()
                .expectBody(String.class).isEqualTo("Message sent to Hiper");

        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("callbackId").asText()).isEqualTo(COBRANZAS);
        assertThat(flow.get("message").asText()).contains("> USER: Quiero pagar mi cuota");
        // The close call uses account 1 and the conversation id in its path.
        assertThat(sent("/tsa/accounts/1/conversations/" + FROM + "/close")).hasSize(1);
        assertThat(sent(WA)).isEmpty();
        // The state changes after the response is returned, so it is awaited.
        await().untilAsserted(() -> assertThat(conversation().getStateConversation()).isEqualTo("ASESOR"));
    }
}
