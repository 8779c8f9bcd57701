/*
 * Drives the webhook end to end for one sender whose stored StateConversation decides the route.
 * Each test seeds documents with save, posts an inbound payload or calls the advisor service
 * directly, then checks the outbound requests recorded by sent and the documents left in storage.
 * The file and campaign tests also check how attachments are downloaded, uploaded or passed on,
 * and how campaign text is wrapped for each channel.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Documents.StateConversation;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.service.AsesorHiperService;
import com.lanvedor.tws2.utils.StatusUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Inbound messages routed by the stored state: keywords, ASESOR, CAMPANA, THINKAGENT and unknown states. */
class ConversationStateTest extends IntegrationTest {

    @Autowired
    AsesorHiperService asesorHiperService;

    /**
     * Seeds a campaign context: the state document and a sent CampaignModel share the conversation
     * id FROM, and the campaign's canal equals the callback, so one argument selects a TSA or a
     * non-TSA channel; the template "Promo motos" is the text later expected inside the wrapped
     * messages.
     */
    void campaign(String state, String callback) {
        save(new StateConversation(FROM, state, callback));
        CampaignModel campaign = new CampaignModel();
        campaign.setConversationId(FROM);
        campaign.setMessageTemplate("Promo motos");
        campaign.setCanal(callback);
        campaign.setSend(true);
        save(campaign);
    }

    @Test
    void keywordsSwitchTheStateAndMarkTheMessageRead() {
        // Three keyword messages sent from different states; each must both change the state and
        // be marked read, which the count at the end checks.
        save(new StateConversation(FROM, "ASESOR", ATENCION));
        post("/webhook", text("lhia")).expectStatus().isOk();
        assertThat(conversation().getStateConversation()).isEqualTo("LHIA");

        // The leading space, the capital letter and the inner space must not stop this text from
        // matching the finalize keyword.
        post("/webhook", text(" Fin alizar")).expectStatus().isOk();
        assertThat(conversation().getStateConversation()).isEqualTo("NORMAL");

        save(new StateConversation(FROM, "THINKAGENT", ATENCION));
        // The rating prompt ends a THINKAGENT conversation: the state returns to NORMAL while the
        // callback id stays unchanged.
        post("/webhook", text("Por favor califica esta conversación")).expectStatus().isOk();
        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", ATENCION);

        // Three read receipts, one for each keyword message above.
        assertThat(sent(WA)).filteredOn(s -> s.json().path("status").asText().equals("read")).hasSize(3);
    }

    @Test
    void asesorStateSendsTheTextToTheAdvisorFlow() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));

        // In ASESOR state this word is forwarded as an ordinary message rather than treated as a
        // keyword; the flow payload carries the stored callback, the text and the nick, the user
        // gets the request acknowledgement, and one USER history item is stored with mode ASESOR.
        post("/webhook", text("asesor")).expectStatus().isOk();

        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("callbackId").asText()).isEqualTo(ATENCION);
        assertThat(flow.get("message").asText()).isEqualTo("asesor");
        assertThat(flow.get("nick").asText()).isEqualTo("Ana");
        assertThat(sent(WA).get(0).json().at("/text/body").asText()).isEqualTo(StatusUtil.MSG_SOLICITUD_ASESOR);
        assertThat(all(HistoryConversationItem.class)).singleElement()
                .extracting(HistoryConversationItem::getRol, HistoryConversationItem::getMessageTypeMode)
                .containsExactly("USER", "ASESOR");
    }

    @Test
    void asesorStateStoresAFileAndSendsItsPath() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));

        // An image in ASESOR state is downloaded and uploaded to storage as base64 with its type;
        // the flow then gets the storage URL as message, while file keeps the media download URL.
        post("/webhook", inbound("image", "\"image\":{\"id\":\"media-s1\"}")).expectStatus().isOk();

        JsonNode upload = sent("/storage/upload").get(0).json();
        assertThat(upload.get("base64").asText()).isEqualTo("RklMRQ==");
        assertThat(upload.get("contentType").asText()).isEqualTo("jpeg");
        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("message").asText()).isEqualTo("https://storage/ASESOR/f.jpeg");
        assertThat(flow.get("file").asText()).isEqualTo(base + "/files/media-s1");
        assertThat(flow.get("type").asText()).isEqualTo("image");
    }

    @Test
    void asesorStateFileThatCannotBeDownloadedIsNotUploaded() {
        save(new StateConversation(FROM, "ASESOR", ATENCION));
        // A 404 on the media download exercises the fallback: no upload is attempted and the flow
        // message becomes the media URL itself.
        answer("/files/", 404);

        post("/webhook", inbound("image", "\"image\":{\"id\":\"media-s2\"}")).expectStatus().isOk();

        assertThat(sent("/storage/upload")).isEmpty();
        assertThat(sent(FLOW).get(0).json().get("message").asText()).isEqualTo(base + "/files/media-s2");
    }

    @Test
    void campaignContextForTheAdvisorAnswersOk() {
        campaign("CAMPANA", COBRANZAS);
        // The service is called directly, without the webhook, once with text and once with an
        // image URL; both must answer 200, and together the two calls must post three times to the
        // advisor flow.
        ExtractData text = new ExtractData(FROM, "whatsapp", "Ana", "text", "Hola", "wamid.in", null, null, null, null, null);
        ExtractData image = new ExtractData(FROM, "whatsapp", "Ana", "image", null, "wamid.in", null, "https://f/1.jpg", null, null, null);

        assertThat(asesorHiperService.flujoAsesor(text, COBRANZAS, "CAMPANA").block().getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(asesorHiperService.flujoAsesor(image, COBRANZAS, "CAMPANA").block().getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(sent(FLOW)).hasSize(3);
    }

    @Test
    void campaignOnATsaChannelWrapsTheTextForTsa() {
        // The TWS-VENTAS canal takes the TSA route: the text goes to that channel's messages
        // endpoint with user text and campaign template joined in bold markup, no agent username,
        // and the state moves on to THINKAGENT.
        campaign("CAMPANA", "TWS-VENTAS");

        post("/webhook", text("Hola")).expectStatus().isOk();

        JsonNode tsa = sent(TSA + "TWS-VENTAS/messages").get(0).json();
        assertThat(tsa.at("/payload/content").asText()).isEqualTo("*Msg usuario:* Hola\n*Campaña:* Promo motos");
        assertThat(tsa.get("agentUsername").asText()).isEmpty();
        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
    }

    @Test
    void campaignFileOnATsaChannelGoesAsTextThenFile() {
        campaign("CAMPANA", "TWS-VENTAS");

        // A file on a TSA campaign is split into two posts: a placeholder text with the campaign
        // line first, then the file itself by its media URL.
        post("/webhook", inbound("document", "\"document\":{\"id\":\"media-d1\",\"filename\":\"cedula.pdf\"}"))
                .expectStatus().isOk();

        List<Sent> tsa = sent(TSA);
        assertThat(tsa).hasSize(2);
        assertThat(tsa.get(0).json().at("/payload/content").asText())
                .isEqualTo("*Msg usuario:* [Archivo adjunto en el siguiente mensaje]\n*Campaña:* Promo motos");
        assertThat(tsa.get(1).json().at("/payload/type").asText()).isEqualTo("file");
        assertThat(tsa.get(1).json().at("/payload/content").asText()).isEqualTo(base + "/files/media-d1");
        // The second post must come at least 2900 later than the first as recorded by at(), so a
        // pause between the two sends is part of the expected behaviour.
        assertThat(tsa.get(1).at() - tsa.get(0).at()).isGreaterThanOrEqualTo(2900);
    }

    @Test
    void campaignOnAnotherChannelGoesToTheAdvisorWithItsContext() {
        // A non-TSA canal sends the wrapped text to the advisor flow in a plain format with a
        // semicolon before the campaign line, under the campaign's callback id; the state becomes
        // ASESOR, the history item is tagged CAMPANA and TSA receives nothing.
        campaign("CAMPANA", COBRANZAS);

        post("/webhook", text("Hola")).expectStatus().isOk();

        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("message").asText()).isEqualTo("Msg usuario: Hola\n;Campaña: Promo motos");
        assertThat(flow.get("callbackId").asText()).isEqualTo(COBRANZAS);
        assertThat(conversation().getStateConversation()).isEqualTo("ASESOR");
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getMessageTypeMode)
                .containsExactly("CAMPANA");
        assertThat(sent(TSA)).isEmpty();
    }

    @Test
    void thinkAgentStateSendsToTsaWithTheRepliedMessage() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-ATENCION"));
        // The inbound reply's context points at this item's meta id wamid.out1, so its text must
        // reach TSA as repliedMessage.
        HistoryConversationItem offer = new HistoryConversationItem(FROM, "whatsapp", "Oferta motos", "THINKAGENT", "THINKAGENT", "Ana");
        offer.setMessageMetaId("wamid.out1");
        save(offer);

        post("/webhook", inbound("text", "\"context\":{\"id\":\"wamid.out1\"},\"text\":{\"body\":\"me interesa\"}"))
                .expectStatus().isOk();

        JsonNode tsa = sent(TSA + "TWS-ATENCION/messages").get(0).json();
        assertThat(tsa.at("/payload/content").asText()).isEqualTo("me interesa");
        assertThat(tsa.at("/payload/repliedMessage").asText()).isEqualTo("Oferta motos");
        // The inbound message itself is stored under its own meta id with the conversation flagged
        // open.
        assertThat(all(HistoryConversationItem.class)).filteredOn(i -> "wamid.in".equals(i.getMessageMetaId()))
                .singleElement().extracting(HistoryConversationItem::getMessage, HistoryConversationItem::getIsOpenConversation)
                .containsExactly("me interesa", true);
    }

    @Test
    void thinkAgentStateKeepsTheAttachmentTsaStored() {
        save(new StateConversation(FROM, "THINKAGENT", "TWS-ATENCION"));
        // TSA answers with a delivery callback holding an attachment, so the stored history item
        // must take that attachment's URL and file type instead of the WhatsApp media, and is
        // flagged not open.
        answer(TSA, "{\"eventType\":\"message_new_delivered\",\"callbackTsaMessage\":{\"attachments\":[{\"dataUrl\":\"https://tsa/doc.pdf\",\"fileType\":\"file\"}]}}");

        post("/webhook", inbound("document", "\"document\":{\"id\":\"media-d2\"}")).expectStatus().isOk();

        assertThat(sent(TSA).get(0).json().at("/payload/type").asText()).isEqualTo("file");
        assertThat(all(HistoryConversationItem.class)).singleElement()
                .extracting(HistoryConversationItem::getMessage, HistoryConversationItem::getType,
                        HistoryConversationItem::getIsOpenConversation)
                .containsExactly("https://tsa/doc.pdf", "file", false);
    }

    @Test
    void unknownStoredStateIsOnlyAcknowledged() {
        save(new StateConversation(FROM, "BOT", ATENCION));

        // A state outside the handled ones gets the plain OK body and makes no request to the
        // question, TSA or flow endpoints.
        post("/webhook", text("hola")).expectStatus().isOk().expectBody(String.class).isEqualTo("OK");

        assertThat(sent(QUESTION)).isEmpty();
        assertThat(sent(TSA)).isEmpty();
        assertThat(sent(FLOW)).isEmpty();
    }
}
