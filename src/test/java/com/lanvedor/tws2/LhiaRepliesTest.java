/*
 * Posts inbound WhatsApp payloads to /webhook and checks what the app sends on for each kind of
 * LHIA answer and each kind of media. Each test overrides the answer of the LHIA question or event
 * path, or of a media path, posts one payload, then reads the recorded WhatsApp, TSA, question and
 * logout calls. Text and button replies are read straight after the post. Audio and image chains
 * are awaited first, because their calls can finish after the response. Media that cannot be
 * handled is checked with assertFilesNoticeAfterTsa.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.utils.StatusUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Inbound messages on LHIA's side: its reply kinds, and audio and images with their fallbacks to TSA. */
class LhiaRepliesTest extends IntegrationTest {

    /**
     * All four %d get the same id: product(7) yields id 7, titulo Moto 7, an image URL ending
     * 7.jpg and the template *Moto 7*.
     */
    static final String PRODUCT = "{\"id\":%d,\"titulo\":\"Moto %d\",\"precio\":\"1500\",\"imagenUrl\":\"https://img/%d.jpg\",\"template\":\"*Moto %d*\"}";

    /**
     * An interactive button_reply message. Its id and title reach the event call as activity and
     * question.
     */
    static String button(String id, String title) {
        return inbound("interactive", "\"interactive\":{\"type\":\"button_reply\",\"button_reply\":{\"id\":\"%s\",\"title\":\"%s\"}}"
                .formatted(id, title));
    }

    static String product(int id) {
        return PRODUCT.formatted(id, id, id, id);
    }

    static void assertFilesNoticeAfterTsa(String file) {
        // singleElement fails if any other WhatsApp message was sent besides the files notice.
        assertThat(awaitSent(WA, 1)).singleElement().extracting(s -> s.json().at("/text/body").asText())
                .isEqualTo(StatusUtil.MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR);
        // Read without waiting, so this relies on the TSA call having been recorded before the
        // WhatsApp notice.
        JsonNode tsa = sent(TSA + "TWS-ATENCION/messages").get(0).json();
        assertThat(tsa.at("/payload/type").asText()).isEqualTo("file");
        // The file content is the URL that standard gave for the media lookup, that is base/files/
        // plus the media id.
        assertThat(tsa.at("/payload/content").asText()).isEqualTo(base + "/files/" + file);
        assertThat(sent(QUESTION)).isEmpty();
    }

    @Test
    void textWithButtonsGoesAsTextThenButton() {
        // Expects the text reply first, then a button whose id is that same reply.
        answer(QUESTION, "{\"response\":\"VER_CARRITO\"}");

        post("/webhook", text("ver carrito")).expectStatus().isOk();

        List<Sent> wa = sent(WA);
        assertThat(wa.get(0).json().at("/text/body").asText()).isEqualTo("VER_CARRITO");
        assertThat(wa.get(1).json().at("/interactive/action/buttons/0/reply/id").asText()).isEqualTo("VER_CARRITO");
        assertThat(sent(LOGOUT)).hasSize(1);
    }

    @Test
    void oneProductGoesWithItsImageAndAddToCartButton() {
        // A single product goes as one interactive message with an image header and an ADD_CART_
        // button suffixed with the product id.
        answer(QUESTION, "{\"response\":\"Mira esta moto\",\"listProductVectorial\":[" + product(7) + "]}");

        post("/webhook", text("moto")).expectStatus().isOk();

        JsonNode msg = sent(WA).get(0).json().get("interactive");
        assertThat(msg.at("/header/image/link").asText()).isEqualTo("https://img/7.jpg");
        assertThat(msg.at("/body/text").asText()).isEqualTo("*Moto 7*");
        assertThat(msg.at("/action/buttons/0/reply/id").asText()).isEqualTo("ADD_CART_7");
        // The history keeps a summary built from titulo and precio, not LHIA's response text.
        assertThat(all(HistoryConversationItem.class)).filteredOn(i -> i.getRol().equals("LHIA"))
                .singleElement().extracting(HistoryConversationItem::getMessage).isEqualTo("Disponemos de:\nMoto 7\nPrecio: 1500\n");
    }

    @Test
    void severalProductsGoAsOneCarousel() {
        // Two products go as one carousel whose body is the response text.
        answer(QUESTION, "{\"response\":\"Tenemos estas\",\"listProductVectorial\":[" + product(1) + "," + product(2) + "]}");

        post("/webhook", text("motos")).expectStatus().isOk();

        assertThat(sent(WA)).hasSize(1);
        JsonNode msg = sent(WA).get(0).json().get("interactive");
        assertThat(msg.get("type").asText()).isEqualTo("carousel");
        assertThat(msg.at("/body/text").asText()).isEqualTo("Tenemos estas");
        assertThat(msg.at("/action/cards")).hasSize(2);
        // Index 1 in both places: the second quick reply of the second card is DETAIL_2.
        assertThat(msg.at("/action/cards/1/action/buttons/1/quick_reply/id").asText()).isEqualTo("DETAIL_2");
    }

    @Test
    void redirectAsesorHandsTheChatToTsaSales() {
        // Expects no WhatsApp send. The chat moves to the TSA sales channel with the contact's
        // profile name as nick, and the state becomes THINKAGENT.
        answer(QUESTION, "{\"response\":\"REDIRECT_ASESOR\"}");

        post("/webhook", text("quiero un asesor")).expectStatus().isOk();

        JsonNode tsa = sent(TSA + "TWS-VENTAS/messages").get(0).json();
        assertThat(tsa.at("/payload/content").asText()).startsWith("Hola, este usuario fue dirigido a ti por Marci");
        assertThat(tsa.get("nick").asText()).isEqualTo("Ana");
        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
        assertThat(conversation().getCallbackId()).isEqualTo("TWS-VENTAS");
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getMessage)
                .contains("EL CHAT FUE ACEPTADO");
        assertThat(sent(WA)).isEmpty();
    }

    @Test
    void addCartEventAnswersWithTheProductButton() {
        // Although FINALIZAR comes first in events, the first button is expected to be
        // ADD_CART_AB12, its suffix taken from the DETAIL_AB12 activity.
        answer(EVENT, "{\"success\":true,\"payload\":{\"message\":\"Moto AB12\",\"hasEvent\":true,\"titleEvent\":\"Opciones\",\"events\":[\"FINALIZAR\",\"ADD_CART\"]}}");

        post("/webhook", button("DETAIL_AB12", "VER DETALLE")).expectStatus().isOk();

        JsonNode event = sent(EVENT).get(0).json();
        assertThat(event.get("activity").asText()).isEqualTo("DETAIL_AB12");
        assertThat(event.get("question").asText()).isEqualTo("VER DETALLE");
        List<Sent> wa = sent(WA);
        assertThat(wa).hasSize(2);
        assertThat(wa.get(0).json().at("/text/body").asText()).isEqualTo("Moto AB12");
        assertThat(wa.get(1).json().at("/interactive/action/buttons/0/reply/id").asText()).isEqualTo("ADD_CART_AB12");
        assertThat(sent(LOGOUT)).hasSize(1);
        // Button replies go only to the event path and never to the question path.
        assertThat(sent(QUESTION)).isEmpty();
    }

    @Test
    void unsuccessfulEventSendsItsMessageAndSignsOut() {
        // On failure, only the payload message is sent, and the session still logs out.
        answer(EVENT, "{\"success\":false,\"payload\":{\"message\":\"No disponible\"}}");

        post("/webhook", button("COMPRAR_CASH", "T. Bancaria/Efectivo")).expectStatus().isOk();

        assertThat(sent(WA)).extracting(s -> s.json().at("/text/body").asText()).containsExactly("No disponible");
        assertThat(sent(LOGOUT)).hasSize(1);
    }

    @Test
    void ctaEventSendsTheLinkThenTheEventButtons() {
        // Expects the cta_url message first, then the buttons titled with titleEvent, their ids in
        // the order of events.
        answer(EVENT, """
                {"success":true,"payload":{"message":"Paga aquí","ctaUrl":{"displayText":"Pagar","url":"https://pagar"},
                 "hasEvent":true,"titleEvent":"¿Algo más?","events":["VER_CARRITO","FINALIZAR"]}}""");

        post("/webhook", button("COMPRAR", "IR A PAGAR")).expectStatus().isOk();

        List<Sent> wa = sent(WA);
        assertThat(wa).hasSize(2);
        assertThat(wa.get(0).json().at("/interactive/type").asText()).isEqualTo("cta_url");
        assertThat(wa.get(0).json().at("/interactive/action/parameters/url").asText()).isEqualTo("https://pagar");
        JsonNode buttons = wa.get(1).json().get("interactive");
        assertThat(buttons.at("/body/text").asText()).isEqualTo("¿Algo más?");
        assertThat(buttons.at("/action/buttons").findValuesAsText("id")).containsExactly("VER_CARRITO", "FINALIZAR");
    }

    @Test
    void audioIsTranscribedAndAskedToLhia() {
        // Expected chain: media lookup, download from /files, transcription, then a question with
        // the transcript.
        post("/webhook", inbound("audio", "\"audio\":{\"id\":\"media-a1\"}")).expectStatus().isOk();

        // The logout closes the chain, so once it is seen the other calls can be read without
        // waiting.
        awaitSent(LOGOUT, 1);
        assertThat(sent("/files/media-a1")).hasSize(1);
        assertThat(sent("/lhia/transcribir")).hasSize(1);
        assertThat(sent(QUESTION).get(0).json().get("question").asText()).isEqualTo("quiero una moto");
        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo("Hola, soy Marci");
    }

    @Test
    void audioWithoutTranscriptionGoesToTsaWithTheFilesNotice() {
        // An empty transcription sends the audio to TSA instead of asking LHIA.
        answer("/lhia/transcribir", "{\"transcripcion\":\"\"}");

        post("/webhook", inbound("audio", "\"audio\":{\"id\":\"media-a2\"}")).expectStatus().isOk();

        assertFilesNoticeAfterTsa("media-a2");
    }

    @Test
    void imageIsDescribedAndAskedWithItsCaption() {
        // The question joins caption and description with a space: mira plus una moto roja.
        post("/webhook", inbound("image", "\"image\":{\"id\":\"media-i1\",\"caption\":\"mira\"}")).expectStatus().isOk();

        awaitSent(LOGOUT, 1);
        assertThat(sent("/lhia/image/describe").get(0).json().get("imageUrl").asText()).isEqualTo(base + "/files/media-i1");
        assertThat(sent(QUESTION).get(0).json().get("question").asText()).isEqualTo("mira una moto roja");
        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo("Hola, soy Marci");
    }

    @Test
    void imageThatCannotBeDescribedGoesToTsaWithTheFilesNotice() {
        // A 500 from the describe path sends the image to TSA as a file.
        answer("/lhia/image/describe", 500);

        post("/webhook", inbound("image", "\"image\":{\"id\":\"media-i2\"}")).expectStatus().isOk();

        assertFilesNoticeAfterTsa("media-i2");
    }

    @Test
    void otherMediaGoesToTsaWithTheFilesNotice() {
        // Other media types skip LHIA altogether and go straight to TSA.
        post("/webhook", inbound("video", "\"video\":{\"id\":\"media-v1\"}")).expectStatus().isOk();

        assertFilesNoticeAfterTsa("media-v1");
    }
}
