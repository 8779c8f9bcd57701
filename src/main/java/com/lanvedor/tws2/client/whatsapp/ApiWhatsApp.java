/*
 * Builds WhatsApp Cloud API requests and sends them through the injected whatsappWebClient, with a
 * bearer token read from settings on each call. Message sends go through postMessage, which
 * targets the phone number's messages endpoint; send then wraps the id taken out by
 * getMessageMetaId in a 200 response, while the template and event sends return the raw JSON.
 * message and media assemble the map bodies, and the media, file, template and analytics lookups
 * are GETs against the base URL. No state is kept between calls.
 */
package com.lanvedor.tws2.client.whatsapp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ConversationSummaryResponse;
import com.lanvedor.tws2.data.EventMotoPower;
import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.FileModelWhatsapp;
import com.lanvedor.tws2.data.TemplateMessageRequest;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.templatesMeta.TemplateData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * WhatsApp Cloud API client. Base URL, phone-number id, business-account id and token come from
 * the whatsapp.* settings. Sends answer the id of the sent message as the response body.
 */
@Service
public class ApiWhatsApp implements ApiWhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(ApiWhatsApp.class);
    /**
     * One configured client is shared by every request in this class instead of being built per
     * call.
     */
    private final WebClient webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    public ApiWhatsApp(@Qualifier("whatsappWebClient") WebClient webClient,
                       Environment env,
                       ObjectMapper objectMapper) {
        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }

    private String baseUrl() {
        return env.getProperty("whatsapp.api.url");
    }

    private String token() {
        return env.getProperty("whatsapp.token");
    }

    /**
     * Posts a message body to the phone number's messages endpoint and emits the raw JSON answer.
     */
    private Mono<String> postMessage(Object body) {
        // Example: a base URL B and phone number id 123 give B/123/messages.
        String apiUrl = baseUrl() + "/" + env.getProperty("whatsapp.phone.number.id") + "/messages";
        log.info("POST {} {}", apiUrl, body);
        return webClient.post().uri(apiUrl)
                .headers(headers -> headers.setBearerAuth(token()))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class);
    }

    private Mono<ResponseEntity<String>> send(Object body) {
        // A successful answer becomes a 200 whose body is only the message id, which is null when
        // the answer has no messages[0].id; HTTP errors from retrieve() pass through.
        return postMessage(body).map(response -> ResponseEntity.ok(getMessageMetaId(response)));
    }

    /**
     * Puts the content under a key equal to the type, e.g. type text gives {messaging_product:
     * whatsapp, recipient_type: individual, to, type: text, text: {body: ...}}.
     */
    private Map<String, Object> message(String to, String type, Object content) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", to);
        body.put("type", type);
        body.put(type, content);
        return body;
    }

    /**
     * Builds {link} plus caption only when a caption is wanted and is non-blank, so a null, empty
     * or all-space caption is left out.
     */
    private Map<String, Object> media(FileMessageRequestFromHiper data, boolean withCaption) {
        Map<String, Object> media = new HashMap<>();
        media.put("link", data.getFileUrl());
        if (withCaption && data.getCaption() != null && !data.getCaption().isBlank()) {
            media.put("caption", data.getCaption());
        }
        return media;
    }

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest textMessage) {
        return send(message(textMessage.getPhoneNumber(), "text", Map.of("body", textMessage.getMessage())));
    }

    @Override
    public Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequestFromHiper data) {
        return send(message(data.getPhoneNumber(), "video", media(data, true)));
    }

    @Override
    public Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequestFromHiper data) {
        return send(message(data.getPhoneNumber(), "document", media(data, true)));
    }

    @Override
    public Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequestFromHiper data) {
        return send(message(data.getPhoneNumber(), "image", media(data, true)));
    }

    @Override
    public Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequestFromHiper data) {
        // Audio is sent without a caption even when the request carries one.
        return send(message(data.getPhoneNumber(), "audio", media(data, false)));
    }

    @Override
    public Mono<ResponseEntity<String>> sendTextMessageWithButton(Map<String, Object> data) {
        // The map is posted unchanged, so it must already hold messaging_product, to, type and the
        // interactive content.
        return send(data);
    }

    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPI(Object data) {
        // Returns the raw JSON answer, not only the message id as send does.
        return postMessage(data);
    }

    @Override
    public Mono<String> sendToWhatsAppAPI(TemplateMessageRequest conversion) {
        return postMessage(conversion);
    }

    @Override
    public Mono<String> sendToWhatsAppAPI(EventMotoPower conversion) {
        return postMessage(conversion);
    }

    @Override
    public Mono<Void> markMessageAsRead(String messageID) {
        // The API's answer is dropped, so only completion or an error reaches the caller.
        return postMessage(Map.of("messaging_product", "whatsapp", "status", "read", "message_id", messageID)).then();
    }

    @Override
    public Mono<FileModelWhatsapp> downloadMediaFile(String mediaId) {
        // Looks up a media id directly under the base URL and maps the JSON answer to
        // FileModelWhatsapp.
        return webClient.get().uri(baseUrl() + "/" + mediaId)
                .headers(headers -> headers.setBearerAuth(token()))
                .retrieve()
                .bodyToMono(FileModelWhatsapp.class);
    }

    @Override
    public Mono<byte[]> downloadFileFromUrl(String fileUrl) {
        // fileUrl is used as a complete URL, and the same bearer token is attached to it.
        return webClient.get().uri(fileUrl)
                .headers(headers -> headers.setBearerAuth(token()))
                .retrieve()
                .bodyToMono(byte[].class);
    }

    @Override
    public Mono<TemplateData> getTemplates() {
        // Lists templates of the account named by whatsapp.business.account.id.
        return webClient.get().uri(baseUrl() + "/" + env.getProperty("whatsapp.business.account.id") + "/message_templates")
                .headers(headers -> headers.setBearerAuth(token()))
                .retrieve()
                .bodyToMono(TemplateData.class);
    }

    /**
     * Daily conversation analytics between both dates, given to the API in epoch seconds.
     */
    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date sinceDate, Date toDate) {
        // Milliseconds are cut to whole seconds by integer division, e.g. 1700000000999 ms gives
        // 1700000000.
        String fields = "conversation_analytics.start(" + sinceDate.getTime() / 1000 + ").end("
                + toDate.getTime() / 1000 + ").granularity(DAILY)";
        // The account id and the fields string are passed as URI variables, so the client's URI
        // builder expands them rather than the code concatenating them.
        return webClient.get().uri(baseUrl() + "/{account}?fields={fields}",
                        env.getProperty("whatsapp.business.account.id"), fields)
                .headers(headers -> headers.setBearerAuth(token()))
                .retrieve()
                .bodyToMono(ConversationSummaryResponse.class);
    }

    /**
     * Reads the sent message's id (messages[0].id) from a send's JSON answer; null when it has
     * none.
     */
    @Override
    public String getMessageMetaId(String id) {
        // A body that isn't JSON is logged and yields null instead of an error.
        try {
            // path never throws on absent keys, e.g. {"messages":[{"id":"abc"}]} gives abc, and an
            // empty messages array ends in asText(null).
            return objectMapper.readTree(id).path("messages").path(0).path("id").asText(null);
        } catch (JsonProcessingException e) {
            log.error("Error reading message id from {}", id, e);
            return null;
        }
    }
}
